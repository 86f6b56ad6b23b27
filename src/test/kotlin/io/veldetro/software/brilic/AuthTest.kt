/*
 * Robolectric tests drive the sign-in, password reset, log-out and language screens against the
 * in-process stub server. Each test types into fields and clicks buttons, then polls until the
 * app's asynchronous work has landed. It checks the outcome in three places: the "app_prefs"
 * preferences the app writes, the latest toast or dialog, and the stub server's Store, which is
 * read while holding that Store's monitor. AppHarness.reset() runs before each test, and most
 * tests start either from LoginActivity or from a session planted with AppHarness.loginAs.
 */
package io.veldetro.software.brilic

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.veldetro.software.brilic.ui.auth.LoginActivity
import io.veldetro.software.brilic.ui.auth.RecoveryPasswordActivity
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.ui.profile.ApplicationLanguageActivity
import io.veldetro.software.brilic.ui.profile.EditProfileActivity
import io.veldetro.software.brilic.utils.SocketService
import io.veldetro.software.brilic.utils.localize
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import stubserver.Store
import stubserver.StubServer

/** Start error paths, e-mail login, password reset, log out, app language. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {

    /**
     * A getter rather than a stored value, so each access returns the application Robolectric
     * created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads the same preferences file the app writes; the tests look at its "app_token" and
     * "is_logged_in" keys.
     */
    private val prefs get() = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() = AppHarness.reset()

    /**
     * Runs the read inside synchronized on the Store object, so it cannot interleave with other
     * code that locks the same Store.
     */
    private fun <T> server(read: Store.() -> T): T = StubServer.state().let { synchronized(it) { it.read() } }

    private fun login(email: String, password: String): LoginActivity {
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.userNameInput).setText(email)
        login.findViewById<EditText>(R.id.passwordInput).setText(password)
        login.findViewById<View>(R.id.signInBtn).performClick()
        // Returns right after the click without waiting, so each caller polls for the outcome it
        // expects.
        return login
    }

    /**
     * Null while no dialog has been shown or the latest one has no messageLabel; callers poll
     * until it turns non-null before comparing text.
     */
    private fun dialogText(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.messageLabel)?.text?.toString()

    @Test
    fun emailLoginStoresSessionStartsSocketAndOpensMain() {
        login("anna@example.com", "anna1234")
        assertTrue(AppHarness.nextActivity(30000) is MainActivity)
        // The "" default is not null, so the !! only satisfies the nullable return type of
        // getString.
        val token = prefs.getString("app_token", "")!!
        // The token saved on the device must be one the server maps to user 1, which is the
        // account for these credentials.
        assertTrue(server { byToken(token)?.id == 1 })
        assertTrue(prefs.getBoolean("is_logged_in", false))
        // Shadows record each startService call, so the check matches SocketService by component
        // class name.
        assertTrue(shadowOf(app).allStartedServices.any { it.component?.className == SocketService::class.java.name })
    }

    @Test
    fun wrongPasswordShowsServersLocalizedErrorAndStays() {
        val login = login("anna@example.com", "wrong")
        assertTrue(AppHarness.runUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Wrong e-mail or password.", ShadowToast.getTextOfLatestToast())
        // No activity may have been started, so the user stays on the login screen after the error
        // toast.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(login.findViewById<View>(R.id.signInBtn).isClickable)
    }

    @Test
    fun refusedTokenRefreshClearsSessionAndOpensLogin() {
        AppHarness.loginAs(1, "token-revoked")
        AppHarness.launch()
        assertTrue(AppHarness.nextActivity(30000) is LoginActivity)
        // The default is true, so this passes only if "is_logged_in" was actually written as
        // false.
        assertFalse(prefs.getBoolean("is_logged_in", true))
        // Passes whether the token was removed or overwritten with "", because the default is also
        // "".
        assertEquals("", prefs.getString("app_token", ""))
    }

    @Test
    fun withoutNetworkSplashStaysAndSaysSo() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Some network, but neither mobile nor Wi-Fi connected: a logged-in start keeps its token and shows the notice.
        for (type in listOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI))
            // Arguments are detailed state, type, subtype 0, isAvailable true and state
            // DISCONNECTED, so both transports exist but neither is connected.
            cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED))
        AppHarness.loginAs(1, "token-anna")
        val splash = AppHarness.launch()
        assertTrue(AppHarness.runUntil { splash.findViewById<View>(R.id.noInternetText).isShown })
        assertEquals("token-anna", prefs.getString("app_token", ""))

        // Second case: there is no active network at all, and the splash answers with a toast
        // instead of the notice.
        cm.setActiveNetworkInfo(null)
        AppHarness.launch()
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast())
        // idleUntil returning false means no activity was queued within 2000; peek leaves the
        // queue untouched.
        assertFalse(AppHarness.idleUntil(2000) { shadowOf(app).peekNextStartedActivity() != null })
    }

    @Test
    fun passwordResetFromLoginConfirmsAndClearsField() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.resetPasswordBtn).performClick()
        // The reset button opens the recovery screen, which is taken from the harness's
        // started-activity queue.
        val reset = AppHarness.nextActivity() as RecoveryPasswordActivity
        reset.findViewById<EditText>(R.id.emailField).setText("ben@example.com")
        reset.findViewById<View>(R.id.resetBtn).performClick()
        assertTrue(AppHarness.runUntil { dialogText() != null })
        assertEquals("We sent the instructions to your e-mail.", dialogText())
        // After success the e-mail field is emptied.
        assertEquals("", reset.findViewById<EditText>(R.id.emailField).text.toString())
    }

    @Test
    fun passwordResetChecksEmptyFieldAndUnknownEmail() {
        val reset = Robolectric.buildActivity(RecoveryPasswordActivity::class.java).setup().get()
        reset.findViewById<View>(R.id.resetBtn).performClick()
        // An empty field is rejected with a toast and the button is left enabled.
        assertEquals("Enter your e-mail address", ShadowToast.getTextOfLatestToast())
        assertTrue(reset.findViewById<View>(R.id.resetBtn).isEnabled)

        reset.findViewById<EditText>(R.id.emailField).setText("nobody@example.com")
        reset.findViewById<View>(R.id.resetBtn).performClick()
        assertTrue(AppHarness.runUntil { dialogText() != null })
        assertEquals("No account with this e-mail.", dialogText())
        // A server-side refusal shows in the dialog, and the button is enabled again for another
        // try.
        assertTrue(reset.findViewById<View>(R.id.resetBtn).isEnabled)
    }

    @Test
    fun logOutFromProfileMenuEndsSessionAndOpensLogin() {
        AppHarness.loginAs(1, "token-anna")
        AppHarness.launch()
        val main = AppHarness.nextActivity(30000) as MainActivity
        val token = prefs.getString("app_token", "")
        // Empties the record of started activities, so what follows reflects only the log-out.
        shadowOf(app).clearNextStartedActivities()
        assertTrue(AppHarness.logOut(main))
        assertFalse(prefs.getBoolean("is_logged_in", true))
        // The token from before the log-out must no longer resolve to any user on the server.
        assertTrue(server { byToken(token) == null })
    }

    @Test
    fun appLanguagePickTranslatesScreenAndTellsServer() {
        AppHarness.loginAs(1, "token-anna")
        AppHarness.launch()
        AppHarness.nextActivity(30000)
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        fun pick(row: Int) {
            edit.findViewById<View>(R.id.editProfileLanguage).performClick()
            // The picker is opened for a result; the recorded request is used both to build the
            // picker and to deliver its answer.
            val asked = shadowOf(edit).nextStartedActivityForResult
            val picker = Robolectric.buildActivity(ApplicationLanguageActivity::class.java, asked.intent).setup().get()
            val list = picker.findViewById<RecyclerView>(R.id.recyclerView)
            // Waits for the adapter count and for both rows to be laid out, since
            // findViewHolderForAdapterPosition returns null for rows without views.
            AppHarness.runUntil { list.adapter!!.itemCount == 2 && list.childCount == 2 }
            list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
            // Separately built activities do not pass results to each other, so the picker's
            // result code and intent are handed to the edit screen by hand.
            shadowOf(edit).receiveResult(asked.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        }
        // Detached during the switch to German, as a RecyclerView row can be, the label catches up when
        // attached again and follows the switch back to English.
        val label = edit.findViewById<TextView>(R.id.saveBtn)
        val bar = label.parent as ViewGroup
        // Remembers the label's index so it can go back into the same place in the bar.
        val at = bar.indexOfChild(label)
        bar.removeView(label)
        // Row 1 switches to German, as the "Speichern" checks show; row 0 switches back to
        // English.
        pick(1)
        assertTrue(AppHarness.runUntil { localize("save") == "Speichern" })
        bar.addView(label, at)
        assertTrue(AppHarness.runUntil { label.text.toString() == "Speichern" })
        // The language choice also reaches the server as user 1's appLanguage "de".
        assertTrue(AppHarness.runUntil { server { user(1).appLanguage == "de" } })
        pick(0)
        assertTrue(AppHarness.runUntil { label.text.toString() == "Save" })
    }
}
