package io.veldetro.software.brilic

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import io.veldetro.software.brilic.models.FullUserDetail
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.localization.Localizator
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The host's part in tests: the stand-in server, a fresh app state per test, the main looper driven
 * while the app's io threads talk to the server, and the activities and services the app starts.
 */
object AppHarness {

    /** Starts the server once, gives it its seed state and clears what the app keeps in statics. */
    fun reset() {
        StubServer.reset()
        BrilicApplication.user = FullUserDetail()
        BrilicApplication.isLike = false
        val holder = Localizator.Companion
        val holderClass = holder.javaClass.superclass
        holderClass.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
        holderClass.getDeclaredField("creator").apply { isAccessible = true }
            .set(holder, { c: Context, l: String -> Localizator(c, l) })
    }

    /** Stores a seeded user's session the way a login does, before the app starts. */
    fun loginAs(userId: Int, token: String) {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putString("app_token", token).putInt("userId", userId).putBoolean("is_logged_in", true).commit()
    }

    /** Runs the main looper until [done] holds or [timeoutMs] passes; returns whether it held. */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** Waits for the next activity the app starts and creates it, as the host would. */
    fun nextActivity(timeoutMs: Long = 10000): Activity? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        idleUntil(timeoutMs) { intent = app.nextStartedActivity; intent != null }
        val started = intent ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(started.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, started).setup().get()
    }

    /** Starts the next service the app asked for, if any. */
    fun startNextService(): Service? {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Service>
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
    }

    /** The launcher activity, built and shown. */
    fun launch(): Activity = Robolectric.buildActivity(io.veldetro.software.brilic.ui.SplashActivity::class.java).setup().get()

    /** Waits for the app to start an activity of [cls], skipping the others it started meanwhile; its intent. */
    fun started(cls: Class<out Activity>, timeoutMs: Long = 10000): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var found: Intent? = null
        idleUntil(timeoutMs) {
            while (found == null) found = (app.nextStartedActivity ?: break).takeIf { it.component?.className == cls.name }
            found != null
        }
        return found
    }

    /** Like [idleUntil], with the main looper's clock running too, so layout passes, frames and animations happen. */
    fun until(done: () -> Boolean) = idleUntil { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); done() }

    /** Reads or changes the server's state under its lock. */
    fun <T> store(use: (stubserver.Store) -> T): T = synchronized(StubServer.state()) { use(StubServer.state()) }

    /** Another user acting on the server: a form request with that user's token; the HTTP status. */
    fun call(method: String, path: String, token: String, form: String = ""): Int {
        val c = java.net.URL("http://127.0.0.1:${StubServer.REST_PORT}/api/$path").openConnection() as java.net.HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Token $token")
        if (form.isNotEmpty()) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        return c.responseCode.also { c.disconnect() }
    }

    /** A plain socket.io client logged in as another user, once the server holds that user online; reset() drops it for good. */
    fun socketAs(userId: Int, token: String): com.github.nkzawa.socketio.client.Socket {
        val options = com.github.nkzawa.socketio.client.IO.Options().apply { query = "token=$token"; forceNew = true; reconnection = false }
        val socket = com.github.nkzawa.socketio.client.IO.socket("http://127.0.0.1:${StubServer.SOCKET_PORT}/", options)
        socket.connect()
        idleUntil { socket.connected() && store { it.user(userId).online } }
        return socket
    }

    /** A logged-in user's way in: splash, token refresh, Main; then the socket service, once the server holds the user online. */
    fun openMain(userId: Int, token: String): org.robolectric.android.controller.ActivityController<io.veldetro.software.brilic.ui.main.MainActivity> {
        loginAs(userId, token)
        launch()
        val cls = io.veldetro.software.brilic.ui.main.MainActivity::class.java
        val main = Robolectric.buildActivity(cls, started(cls)).setup()
        Robolectric.buildService(io.veldetro.software.brilic.utils.SocketService::class.java, BrilicApplication.socketIntent).create().startCommand(0, 1)
        idleUntil { store { it.user(userId).online } }
        return main
    }
}
