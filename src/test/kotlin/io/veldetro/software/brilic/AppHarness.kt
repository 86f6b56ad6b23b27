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
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            val app = shadowOf(RuntimeEnvironment.getApplication())
            return runUntil { app.peekNextStartedActivity()?.component?.className == io.veldetro.software.brilic.ui.auth.LoginActivity::class.java.name }
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection")
        }
    }
}
