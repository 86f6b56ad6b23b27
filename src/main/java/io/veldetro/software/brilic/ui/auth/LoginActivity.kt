/*
 * Runs the login screen. Password sign-in goes through signIn. The Google and Facebook buttons
 * first get an account from the provider, then pass its id, e-mail and name to tryToLoginUser.
 * Both paths call the API through RxJava on the io scheduler and handle the answer on the main
 * thread, where success stores the user and token in BrilicApplication, starts the socket service
 * and replaces this screen with MainActivity. While a request is running, the four sign-in and
 * sign-up buttons are made non-clickable and the progress indicator replaces the label, and the
 * failure paths put them back. A global layout listener watches the visible window frame and
 * slides the sign-in block up when the keyboard would cover it.
 */
package io.veldetro.software.brilic.ui.auth

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.getPushToken
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.hideKeyboard
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activty_login.*

import retrofit2.HttpException

class LoginActivity : AppCompatActivity(), ViewTreeObserver.OnGlobalLayoutListener {

    private lateinit var googleClient: GoogleSignInClient
    /**
     * The y of signInLayout, read in onCreate; expandSignInBtn uses it as the resting translationY
     * target and compares against it to choose the button scale.
     */
    private var initialLayoutPosition: Float = 0f

    /**
     * Created in onCreate before the Facebook callback is registered; onActivityResult forwards
     * every result here, and that is how LoginFacebookCallback gets called.
     */
    private lateinit var callbackManager: CallbackManager

    private var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activty_login)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Registers this activity on the content view so onGlobalLayout runs after every layout
        // pass, including when the keyboard opens or closes.
        try {
            rootView = window.decorView.findViewById(android.R.id.content)
            rootView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        callbackManager = CallbackManager.Factory.create()

        initialLayoutPosition = signInLayout.y

        rootLayout.setOnClickListener {
            hideKeyboard(this)
        }

        signInBtn.setOnClickListener {
            signIn()
        }

        signUpBtn.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        resetPasswordBtn.setOnClickListener {
            startActivity(Intent(this, RecoveryPasswordActivity::class.java))
        }

        googleClient = GoogleSignIn.getClient(this, BrilicApplication.googleOptions)

        googleBtn.setOnClickListener {
            signInBtn.isClickable = false
            facebookBtn.isClickable = false
            googleBtn.isClickable = false
            signUpBtn.isClickable = false

            signInProgress.visibility = View.VISIBLE
            signInLabel.visibility = View.GONE

            // The same request code is checked in onActivityResult to recognise the Google result.
            startActivityForResult(googleClient.signInIntent, 1722)
        }

        // Facebook outcomes reach LoginFacebookCallback only through callbackManager, which is fed
        // from onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, LoginFacebookCallback(this))

        facebookBtn.setOnClickListener {
            signInBtn.isClickable = false
            facebookBtn.isClickable = false
            googleBtn.isClickable = false
            signUpBtn.isClickable = false

            signInProgress.visibility = View.VISIBLE
            signInLabel.visibility = View.GONE

            LoginManager.getInstance().logInWithReadPermissions(
                this,
                listOf("public_profile", "email")
            )
        }
    }

    /**
     * Sends only the provider id and e-mail to socialAuth. Password, name and picture are used
     * only to prefill registration when the server answers 404. It is internal so
     * LoginFacebookRequestCallback can call it, and handleGoogleSignIn calls it too.
     */
    internal fun tryToLoginUser(
        email: String,
        password: String,
        name: String,
        picture: String? = null,
        fbId: String? = null,
        googleId: String? = null
    ) {
        BrilicApplication.apiInterface().socialAuth(fbId, googleId, email)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                // Success does the same as signIn: the user and token are stored and the socket
                // service is started before MainActivity opens and this screen finishes.
                BrilicApplication.user = it.user
                BrilicApplication.instance.setUserToken(it.token, it.user.id)
                BrilicApplication.instance.setUserLoggedIn(true)
                startService(BrilicApplication.socketIntent)

                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, {
                it.printStackTrace()

                // An unknown social account goes on to registration
                if (it is HttpException && it.response() != null && it.response()!!.code() == 404) {
                    val registerIntent = Intent(this, RegisterActivity::class.java)
                    if (fbId != null) {
                        registerIntent.putExtra("io.veldetro.software.brilic.ui.auth.FACEBOOK_ID", fbId)
                        registerIntent.putExtra("isSocial", "from_fb")
                    }
                    // If both ids are given, this later put replaces the from_fb marker with
                    // from_g.
                    if (googleId != null) {
                        registerIntent.putExtra("isSocial", "from_g")
                        registerIntent.putExtra("io.veldetro.software.brilic.ui.auth.GOOGLE_ID", googleId)
                    }
                    registerIntent.putExtra("io.veldetro.software.brilic.ui.auth.NAME", name)
                    registerIntent.putExtra("io.veldetro.software.brilic.ui.auth.PICTURE", picture)
                    registerIntent.putExtra("io.veldetro.software.brilic.ui.auth.EMAIL", email)
                    registerIntent.putExtra("io.veldetro.software.brilic.ui.auth.PASSWORD", password)

                    startActivity(registerIntent)
                } else if (it is HttpException && it.response() != null) {
                    try {
                        // If handleHTTPError throws, the raw exception message is shown instead.
                        handleHTTPError(this, it)
                    } catch (ex: Exception) {
                        Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                }

                // Controls are restored on every error branch, even after RegisterActivity is
                // started, so the screen is usable on return.
                signInBtn.isClickable = true
                facebookBtn.isClickable = true
                googleBtn.isClickable = true
                signUpBtn.isClickable = true

                signInProgress.visibility = View.GONE
                signInLabel.visibility = View.VISIBLE
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This runs first and for every request code, so Facebook's CallbackManager can pick out
        // its own result.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1722 && resultCode == Activity.RESULT_OK) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignIn(task)
        } else if (resultCode != Activity.RESULT_OK) {
            signInBtn.isClickable = true
            facebookBtn.isClickable = true
            googleBtn.isClickable = true
            signUpBtn.isClickable = true

            signInProgress.visibility = View.GONE
            signInLabel.visibility = View.VISIBLE
        }
    }

    private fun handleGoogleSignIn(task: Task<GoogleSignInAccount>) {
        // getResult rethrows a failed Google sign-in as ApiException.
        val account = task.getResult(ApiException::class.java)!!

        val email = account.email!!
        // The Google account id is used both as the password for a possible registration and as
        // googleId.
        val password = account.id!!
        val name = account.displayName!!
        val image = account.photoUrl?.toString()

        tryToLoginUser(email, password, name, image, googleId = account.id)
    }

    /**
     * Left empty, so the back key does nothing on the login screen.
     */
    override fun onBackPressed() {

    }

    private fun signIn() {
        val username = userNameInput.text.toString()
        val password = passwordInput.text.toString()
        signInProgress.visibility = View.VISIBLE
        signInLabel.visibility = View.GONE

        signInBtn.isClickable = false
        facebookBtn.isClickable = false
        googleBtn.isClickable = false
        signUpBtn.isClickable = false

        // Sends the typed credentials with the stored push token. Unlike tryToLoginUser, a 404
        // here gets no registration redirect and goes to handleHTTPError like any other HTTP
        // error.
        BrilicApplication.apiInterface().authUser(username, password, getPushToken(BrilicApplication.preferences))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                BrilicApplication.user = it.user
                BrilicApplication.instance.setUserToken(it.token, it.user.id)
                BrilicApplication.instance.setUserLoggedIn(true)

                startService(BrilicApplication.socketIntent)

                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, {
                it.printStackTrace()

                if (it is HttpException) {
                    try {
                        handleHTTPError(this, it)
                    } catch (ex: Exception) {
                        Toast.makeText(this, it.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, it.localizedMessage, Toast.LENGTH_LONG).show()
                }

                signInProgress.visibility = View.GONE
                signInLabel.visibility = View.VISIBLE

                signInBtn.isClickable = true
                facebookBtn.isClickable = true
                googleBtn.isClickable = true
                signUpBtn.isClickable = true
            })
    }

    /**
     * signInLayout.bottom is the layout position and ignores translationY, so the gap stays the
     * same while the block slides and repeated passes do not add up. Example: a visible frame
     * bottom of 1200 and a layout bottom of 1250 give 1200 - 1250 - 70 = -120, so the block moves
     * up by 120 px.
     */
    override fun onGlobalLayout() {
        val r = Rect()
        window.decorView.getWindowVisibleDisplayFrame(r)
        // Negative when the keyboard overlaps the sign-in layout
        val gapBelowSignIn = r.bottom - signInLayout.bottom - 70

        if (gapBelowSignIn < 0) {
            expandSignInBtn(gapBelowSignIn.toFloat())
        } else {
            expandSignInBtn(initialLayoutPosition)
        }
    }

    /**
     * Animates the translationY of signInLayout to y and the horizontal scale of the sign-in
     * button together over 300 ms. The button grows to 1.15 whenever y differs from
     * initialLayoutPosition and goes back to 1.0 when y equals it. Each call starts a new
     * AnimatorSet from the views' current values.
     */
    private fun expandSignInBtn(y: Float) {
        val view = findViewById<LinearLayout>(R.id.signInLayout)
        val yObjAnimator = ObjectAnimator.ofFloat(view, "translationY", y)
        val signInBtn = findViewById<FrameLayout>(R.id.signInBtn)
        val targetScale = if (y == initialLayoutPosition) 1.0f else 1.15f
        val xObjAnimator = ObjectAnimator.ofFloat(signInBtn, "scaleX", targetScale)
        val set = AnimatorSet()
        set.playTogether(yObjAnimator, xObjAnimator)
        set.duration = 300
        set.interpolator = DecelerateInterpolator()
        set.start()
    }
}
