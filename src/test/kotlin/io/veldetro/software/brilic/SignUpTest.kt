/*
 * Exercises account creation and login through the UI, including the three-step registration, its
 * validation rules, state kept across activity recreation, and the Google and Facebook entry
 * points. Registration steps are fragments tagged with their class name, and tests find each one
 * and poll until its view exists before typing into it. New activities are taken from the harness
 * queue with nextActivity, long timeouts where a server round trip comes first. The server helper
 * checks stored accounts under the state lock.
 */
package io.veldetro.software.brilic

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.facebook.FacebookActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import io.veldetro.software.brilic.ui.auth.AddYourDataFragment
import io.veldetro.software.brilic.ui.auth.CreateAnAccountFragment
import io.veldetro.software.brilic.ui.auth.LoginActivity
import io.veldetro.software.brilic.ui.auth.LoginFacebookRequestCallback
import io.veldetro.software.brilic.ui.auth.RegisterActivity
import io.veldetro.software.brilic.ui.auth.UserAgreementsFragment
import io.veldetro.software.brilic.ui.main.CountrySelectActivity
import io.veldetro.software.brilic.ui.main.MainActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.Store
import stubserver.StubServer

/** Facebook / Google login, sign-up in three steps with the region pick, and the sign-up rules. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHarness.reset()

    /**
     * Runs the read as an extension on Store while holding its lock.
     */
    private fun <T> server(read: Store.() -> T): T = StubServer.state().let { synchronized(it) { it.read() } }

    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * With no email it only opens the login screen. With one it fills both fields and taps sign
     * in.
     */
    private fun login(email: String? = null, password: String = ""): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        if (email != null) login.window.decorView.apply {
            type(R.id.userNameInput, email)
            type(R.id.passwordInput, password)
            tap(R.id.signInBtn)
        }
        return login
    }

    private fun openRegister(): RegisterActivity {
        login().findViewById<View>(R.id.signUpBtn).performClick()
        // Sign up starts RegisterActivity, which the harness hands back as the next started
        // activity.
        return AppHarness.nextActivity() as RegisterActivity
    }

    /**
     * Null until the step's fragment is added and has a view.
     */
    private fun step(reg: RegisterActivity, cls: Class<out Fragment>): View? =
        reg.supportFragmentManager.findFragmentByTag(cls.name)?.view

    private fun waitStep(reg: RegisterActivity, cls: Class<out Fragment>): View {
        // Does not assert the wait. If the step never appears, the !! below throws instead.
        AppHarness.runUntil { step(reg, cls) != null }
        return step(reg, cls)!!
    }

    private fun accountStep(reg: RegisterActivity, email: String, password: String, repeat: String) {
        val v = waitStep(reg, CreateAnAccountFragment::class.java)
        v.type(R.id.emailInput, email)
        v.type(R.id.passwordInput, password)
        v.type(R.id.passwordRepeatInput, repeat)
        v.tap(R.id.nextBtn)
    }

    /** Step 2 up to, not including, Next: name, gender, wanted gender, region and birthday as asked. */
    private fun dataStep(reg: RegisterActivity, region: Boolean, birthday: Boolean): View {
        val v = waitStep(reg, AddYourDataFragment::class.java)
        v.type(R.id.nameInput, "Nina")
        v.tap(R.id.genderFemale)
        v.tap(R.id.wantMale)
        if (region) {
            v.tap(R.id.choosePlacesText)
            // Tapping the region label starts the country picker. "Ber" filters the list, and its
            // first row is picked.
            val pick = AppHarness.nextActivity() as CountrySelectActivity
            pick.window.decorView.type(R.id.enterCountryInput, "Ber")
            val list = pick.findViewById<RecyclerView>(R.id.recyclerView)
            assertTrue(AppHarness.runUntil { list.findViewHolderForAdapterPosition(0) != null })
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            // The data step's label must come back as "Berlin", which is stored as place
            // region-berlin.
            assertTrue(AppHarness.runUntil { v.text(R.id.choosePlacesText) == "Berlin" })
        }
        if (birthday) {
            v.tap(R.id.birthDayText)
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePicker months start at 0, so month 2 is March. The date is stored as 1990-03-07.
            picker.updateDate(1990, 2, 7)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppHarness.runUntil { v.text(R.id.birthDayText).isNotEmpty() }
        }
        return v
    }

    private fun errorShown(reg: RegisterActivity, id: Int) = reg.findViewById<View>(id).isShown

    @Test
    fun signUpInThreeStepsWithRegionPickLogsInAndOpensMain() {
        val reg = openRegister()
        accountStep(reg, "nina@example.com", "nina1234", "nina1234")
        dataStep(reg, region = true, birthday = true).tap(R.id.nextBtn)
        val terms = waitStep(reg, UserAgreementsFragment::class.java)
        terms.tap(R.id.acceptTerms)
        terms.tap(R.id.nextBtn)
        // Up to 30000 ms allowed, since signing up and logging in both go through the server
        // first.
        val main = AppHarness.nextActivity(30000)
        assertTrue(main is MainActivity)
        assertEquals(listOf("Nina", "female", "male", "region-berlin", "1990-03-07"),
            server { byEmail("nina@example.com").run { listOf(name, gender, wantToFind, placeId, birthday) } })

        // The new account logs out and signs in again with its password.
        shadowOf(app).clearNextStartedActivities()
        assertTrue(AppHarness.logOut(main!!))
        shadowOf(app).clearNextStartedActivities()
        login("nina@example.com", "nina1234")
        assertTrue(AppHarness.nextActivity(30000) is MainActivity)
    }

    @Test
    fun accountStepRefusesDifferentPasswordsAndTakenEmail() {
        val reg = openRegister()
        // The repeat has one extra character, so the first step's error dot shows and no request
        // is sent.
        accountStep(reg, "nina@example.com", "nina1234", "nina12345")
        assertTrue(errorShown(reg, R.id.registerErrorDot1))

        accountStep(reg, "anna@example.com", "nina1234", "nina1234")
        // A taken email, anna's, is refused by the server and reported in a dialog. The test stays
        // on step 1.
        assertTrue(AppHarness.runUntil { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog })
        assertEquals("An account with this e-mail exists. Sign in or use another e-mail.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertNull(step(reg, AddYourDataFragment::class.java))
    }

    @Test
    fun dataAndTermsStepsRequireBirthdayAndAcceptedTerms() {
        val reg = openRegister()
        accountStep(reg, "nina@example.com", "nina1234", "nina1234")
        // The region is picked but the birthday is skipped, so step 2 shows its error dot and
        // terms never open.
        dataStep(reg, region = true, birthday = false).tap(R.id.nextBtn)
        assertTrue(errorShown(reg, R.id.registerErrorDot2))
        assertNull(step(reg, UserAgreementsFragment::class.java))

        // The second pass skips the region pick, so the earlier choice must still hold.
        dataStep(reg, region = false, birthday = true).tap(R.id.nextBtn)
        // Next without accepting the terms shows the third error dot. For 1000 ms nothing is
        // started and no account exists.
        waitStep(reg, UserAgreementsFragment::class.java).tap(R.id.nextBtn)
        assertTrue(errorShown(reg, R.id.registerErrorDot3))
        assertFalse(AppHarness.runUntil(1000) { shadowOf(app).peekNextStartedActivity() != null })
        assertNull(server { byEmail("nina@example.com") })
    }

    @Test
    fun recreatedAccountStepGoesOnToDataStep() {
        val reg = Robolectric.buildActivity(RegisterActivity::class.java).setup()
        waitStep(reg.get(), CreateAnAccountFragment::class.java)
        // Recreating at step 1 must not leave a second step 1. After Next exactly two fragments
        // exist, steps 1 and 2.
        reg.recreate()
        accountStep(reg.get(), "nina@example.com", "nina1234", "nina1234")
        assertNotNull(waitStep(reg.get(), AddYourDataFragment::class.java))
        assertEquals(2, reg.get().supportFragmentManager.fragments.size)
    }

    @Test
    fun recreatedDataStepKeepsTheAccountAndSignsUp() {
        val reg = Robolectric.buildActivity(RegisterActivity::class.java).setup()
        accountStep(reg.get(), "nina@example.com", "nina1234", "nina1234")
        waitStep(reg.get(), AddYourDataFragment::class.java)
        // Recreating at step 2 must keep what step 1 entered, or sign-up would fail without the
        // email and password.
        reg.recreate()
        dataStep(reg.get(), region = true, birthday = true).tap(R.id.nextBtn)
        val terms = waitStep(reg.get(), UserAgreementsFragment::class.java)
        terms.tap(R.id.acceptTerms)
        terms.tap(R.id.nextBtn)
        assertTrue(AppHarness.nextActivity(30000) is MainActivity)
        assertEquals("Nina", server { byEmail("nina@example.com").name })
    }

    @Test
    fun googleAccountKnownToServerOpensMain() {
        val login = login()
        login.window.decorView.tap(R.id.googleBtn)
        val asked = shadowOf(login).nextStartedActivityForResult
        // Google sign-in is started for result with request code 1722, the code the result is
        // returned under.
        assertEquals(1722, asked.requestCode)
        shadowOf(app).clearNextStartedActivities()
        // What the sign-in screen hands back, in the extras GoogleSignIn.getSignedInAccountFromIntent reads.
        val account = GoogleSignInAccount.zaa("""{"id":"google-elena","email":"elena@example.com","displayName":"Elena",
            "expirationTime":"0","grantedScopes":[],"obfuscatedIdentifier":"elena"}""")
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertTrue(AppHarness.nextActivity(30000) is MainActivity)
        // The server already knows this Google id. The login stores its user id, 5, in app_prefs.
        assertEquals(5, app.getSharedPreferences("app_prefs", 0).getInt("userId", -1))
    }

    @Test
    fun unknownFacebookAccountGoesToPrefilledSignUp() {
        val login = login()
        login.window.decorView.tap(R.id.facebookBtn)
        assertEquals(FacebookActivity::class.java.name, shadowOf(login).nextStartedActivityForResult.intent.component?.className)
        shadowOf(app).clearNextStartedActivities()
        // The Graph answer the Facebook SDK hands to the app's callback: no e-mail shared.
        LoginFacebookRequestCallback(login).onCompleted(JSONObject(
            """{"id":"fb-nora","name":"Nora Berg","picture":{"data":{"url":"http://127.0.0.1/nora.png"}}}"""), null)
        val reg = AppHarness.nextActivity(30000) as RegisterActivity
        val account = waitStep(reg, CreateAnAccountFragment::class.java)
        assertEquals("nora_berg@social.example", account.text(R.id.emailInput))
        assertEquals("fb-nora", account.text(R.id.passwordInput))
        assertFalse(account.findViewById<View>(R.id.passwordInput).isEnabled)
        assertFalse(account.findViewById<View>(R.id.passwordRepeatInput).isEnabled)
        // The account step passes on by itself to the data step, name prefilled.
        assertEquals("Nora Berg", waitStep(reg, AddYourDataFragment::class.java).text(R.id.nameInput))
        // The Facebook id is also kept in the register form under facebook_id.
        assertEquals("fb-nora", reg.form["facebook_id"])
    }
}
