// Stand-in for the app's backend: REST + media (http://127.0.0.1:18080/) and socket.io
// (http://127.0.0.1:18081/), doing the work in memory from data/seed.json. One instance per JVM.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StubServer {
    public static final String HOST = "127.0.0.1";
    /** Ports: 18080 and 18081 unless the system properties stubserver.rest.port / stubserver.socket.port say otherwise (they must match res/values/settings.xml). */
    public static final int REST_PORT = Integer.getInteger("stubserver.rest.port", 18080), SOCKET_PORT = Integer.getInteger("stubserver.socket.port", 18081);

    /** Seed and media folder; the system property stubserver.data overrides it (default: relative to the project root). */
    static File dataDir;
    /** Files received by the server (account/update, chat images), served under /media/up/. */
    static File uploadDir;
    private static volatile Store state;
    private static boolean started;

    private StubServer() {}

    /** Starts both servers once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        try {
            dataDir = new File(System.getProperty("stubserver.data", "stubs/server/data")).getAbsoluteFile();
            uploadDir = Files.createTempDirectory("stubserver-media").toFile();
            state = Store.load(new File(dataDir, "seed.json"));
            Rest.start(HOST, REST_PORT);
            Sockets.start(HOST, SOCKET_PORT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stubserver-top-expiry");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(() -> {
            Store s = state;
            synchronized (s) {
                s.expireTops();
            }
        }, 5, 5, TimeUnit.SECONDS);
        started = true;
    }

    /** The live state: users, likes, chats, messages, tickets, ... (lock it while changing it from a test). */
    public static Store state() { return state; }

    /** A fresh state from the seed; open socket connections are dropped. */
    public static synchronized void reset() {
        start();
        try {
            Store fresh = Store.load(new File(dataDir, "seed.json"));
            Sockets.disconnectAll();
            state = fresh;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("REST and media on http://" + HOST + ":" + REST_PORT + "/, socket.io on http://" + HOST + ":" + SOCKET_PORT + "/");
        Thread.currentThread().join();
    }
}
