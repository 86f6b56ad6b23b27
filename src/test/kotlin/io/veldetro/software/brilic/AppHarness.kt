package io.veldetro.software.brilic

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import io.veldetro.software.brilic.models.FullUserDetail
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.SocketService
import io.veldetro.software.brilic.utils.localization.Localizator
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.CopyOnWriteArrayList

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

    /** A seeded user signed in: the app starts on the main screen (a free-trial offer left untaken) and its socket service connects. */
    fun signedIn(userId: Int, token: String): Pair<Activity, SocketService> {
        loginAs(userId, token)
        launch()
        val main = nextActivity()!!
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.clearNextStartedActivities()
        val start = generateSequence { app.nextStartedService }.first { it.component?.className == SocketService::class.java.name }
        val service = Robolectric.buildService(SocketService::class.java, start).create().startCommand(0, 1).get()
        idleUntil { synchronized(StubServer.state()) { StubServer.state().user(userId).online } }
        return main to service
    }

    /** Drops the local broadcast receivers earlier tests' screens and services left registered (the manager is a process-wide singleton). */
    fun dropLocalReceivers() =
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)

    /** The other side of a conversation: a plain socket.io client signed in with [token], keeping the events it receives (name to payload). */
    class Peer(token: String) {
        val got = CopyOnWriteArrayList<Pair<String, JSONObject>>()
        val socket: Socket = IO.socket(RuntimeEnvironment.getApplication().getString(R.string.socket_url),
            IO.Options().apply { query = "token=Token $token"; forceNew = true; reconnection = false })

        init {
            for (e in listOf("chat_message", "new_ticket_message", "join")) socket.on(e) { a -> (a.firstOrNull() as? JSONObject)?.let { got.add(e to it) } }
            socket.connect()
            idleUntil { socket.connected() }
        }

        fun send(event: String, vararg pairs: Pair<String, Any>) { socket.emit(event, JSONObject(pairs.toMap()).toString()) }
    }
}
