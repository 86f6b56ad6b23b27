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
        // Libraries start services of their own by action; the host has nothing of those to run here.
        val name = intent.component?.className ?: return startNextService()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<Service>
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
    }

    /** The launcher activity, built and shown. */
    fun launch(): Activity = Robolectric.buildActivity(io.veldetro.software.brilic.ui.SplashActivity::class.java).setup().get()

    /** Like idleUntil, but moves the main looper's clock on as it goes (animations, delayed posts). */
    fun runUntil(timeoutMs: Long = 30000, done: () -> Boolean): Boolean =
        idleUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); done() }

    /**
     * Logs out as the user does on the main screen: account tab, more menu, "log out", confirm; true once the
     * login screen is started. The menu resets its spinner from its own listener, which Robolectric's default
     * spinner (listener called at once on every setSelection) turns into endless recursion; the platform's own
     * selection handling is used meanwhile.
     */
    fun logOut(main: Activity): Boolean {
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        try {
            main.findViewById<android.view.View>(R.id.accountBtn).performClick()
            runUntil { main.findViewById<android.view.View>(R.id.moreBtn) != null }
            main.findViewById<android.view.View>(R.id.moreBtn).performClick()
            main.findViewById<android.widget.Spinner>(R.id.moreMenu).setSelection(2)
            runUntil { org.robolectric.shadows.ShadowDialog.getLatestDialog() is android.app.AlertDialog }
            pressDialog()
            val app = shadowOf(RuntimeEnvironment.getApplication())
            return runUntil { app.peekNextStartedActivity()?.component?.className == io.veldetro.software.brilic.ui.auth.LoginActivity::class.java.name }
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection")
        }
    }
    /** A seeded user's session, the launcher, and the main screen it opens. */
    fun openMain(userId: Int, token: String): io.veldetro.software.brilic.ui.main.MainActivity {
        // The real Spinner: a selection calls its listener only when it changes, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        loginAs(userId, token)
        launch()
        val main = nextActivity() as io.veldetro.software.brilic.ui.main.MainActivity
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        return main
    }

    /** Opens the profile tab of [main] and returns the tab's view. */
    fun profile(main: io.veldetro.software.brilic.ui.main.MainActivity): android.view.View {
        main.findViewById<android.view.View>(R.id.accountBtn).performClick()
        val tab = { main.supportFragmentManager.fragments.firstOrNull { it is io.veldetro.software.brilic.ui.profile.ProfileFragment && it.isResumed } }
        idleUntil { tab() != null }
        return tab()!!.requireView()
    }

    /**
     * A pull-to-refresh gesture on [layout]. Nothing is drawn on this host, so the spinner's animation, whose end
     * calls the layout's refresh listener, never runs: that call is made here once the gesture started a refresh.
     */
    fun pull(layout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout) {
        for ((action, y) in listOf(android.view.MotionEvent.ACTION_DOWN to 10f, android.view.MotionEvent.ACTION_MOVE to 40f, android.view.MotionEvent.ACTION_MOVE to 900f, android.view.MotionEvent.ACTION_UP to 900f))
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 100f, y, 0))
        if (layout.isRefreshing) (layout.javaClass.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
            as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Presses a button of the dialog on screen (positive unless told). */
    fun pressDialog(which: Int = android.content.DialogInterface.BUTTON_POSITIVE) {
        when (val d = org.robolectric.shadows.ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            is android.app.AlertDialog -> d.getButton(which).performClick()
        }
        idleUntil { true }
    }

    /**
     * Stands in for the device's media store (the MediaStore provider, which the host lacks): a row per insert
     * with its display name and a file under the app's files folder that the resolver's output stream writes,
     * and its path in the DATA column. Registered with [mediaStore].
     */
    class MediaStoreStandIn : android.content.ContentProvider() {
        val names = HashMap<Long, String?>()

        private fun file(uri: android.net.Uri) = java.io.File(context!!.filesDir, "media/" + android.content.ContentUris.parseId(uri) + ".jpg")

        override fun onCreate() = true

        override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri {
            val id = names.size + 1L
            names[id] = values?.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
            val row = android.content.ContentUris.withAppendedId(uri, id)
            file(row).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(0))
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(row) { java.io.FileOutputStream(file(row)) }
            return row
        }

        override fun query(uri: android.net.Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            android.database.MatrixCursor(arrayOf(android.provider.MediaStore.MediaColumns.DATA)).apply {
                if (file(uri).exists()) addRow(arrayOf(file(uri).path))
            }

        override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 1

        override fun delete(uri: android.net.Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0

        override fun getType(uri: android.net.Uri) = "image/jpeg"
    }

    /** Registers the media store stand-in for this test. */
    fun mediaStore(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, android.provider.MediaStore.AUTHORITY)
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
    fun openMainLive(userId: Int, token: String): org.robolectric.android.controller.ActivityController<io.veldetro.software.brilic.ui.main.MainActivity> {
        loginAs(userId, token)
        launch()
        val cls = io.veldetro.software.brilic.ui.main.MainActivity::class.java
        val main = Robolectric.buildActivity(cls, started(cls)).setup()
        Robolectric.buildService(io.veldetro.software.brilic.utils.SocketService::class.java, BrilicApplication.socketIntent).create().startCommand(0, 1)
        idleUntil { store { it.user(userId).online } }
        return main
    }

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
