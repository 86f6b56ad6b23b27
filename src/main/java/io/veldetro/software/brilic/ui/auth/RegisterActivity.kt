/*
 * Runs a three-step sign-up wizard in which each step is a RegisterFragment pushed onto the
 * fragment back stack, and the current step is the number of fragments held minus one. Steps
 * report back through didClickOnNext, which merges their data into the shared form map and then
 * acts on the step: step 0 asks the server whether the email is taken, step 1 shows the user
 * agreements, and step 2 sends the whole form to registration. Going back fades the container out
 * and pops one step, and the back stack listener then recomputes the step and repaints the three
 * progress dots. The form survives activity recreation through the saved instance state. A
 * successful registration stores the user and token, starts the socket service and opens
 * MainActivity.
 */
package io.veldetro.software.brilic.ui.auth

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.RegisterViewPagerAdapter
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextView
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentActivity
import io.veldetro.software.brilic.utils.RegisterFragment
import io.veldetro.software.brilic.utils.getPushToken
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.localize
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import retrofit2.HttpException

class RegisterActivity : ParentActivity(), FragmentManager.OnBackStackChangedListener, RegistrationDelegate {

    val adapter: RegisterViewPagerAdapter = RegisterViewPagerAdapter(supportFragmentManager)

    /**
     * These fields are filled from the intent extras in onCreate, and any of them stays null when
     * its extra is absent; picture and the two social IDs are also copied into form.
     */
    var facebookId: String? = null
    var googleId: String? = null
    var name: String? = null
    var email: String? = null
    var picture: String? = null
    var password: String? = null
    /**
     * Only the presence of an "isSocial" extra matters, so even a false value sets this to true.
     * When set, going back from the second step finishes the activity instead of returning to step
     * 0.
     */
    var isSocial = false

    /**
     * A zero-based index that onBackStackChanged derives from the fragment count: one fragment
     * gives 0, and three fragments give 2.
     */
    private var currentStep = 0

    /**
     * Collects the data of every step along with picture and social IDs. Each putAll overwrites
     * keys that earlier steps already wrote, and register sends the whole map.
     */
    val form = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Reading the extras
        if (intent.extras != null) {
            facebookId = intent.extras!!.getString(F_ID, null)
            googleId = intent.extras!!.getString(G_ID, null)
            name = intent.extras!!.getString(NAME, null)
            email = intent.extras!!.getString(EMAIL, null)
            picture = intent.extras!!.getString(PICTURE, null)
            password = intent.extras!!.getString(PASSWORD, null)

            if (intent.hasExtra("isSocial")) {
                isSocial = true
            }
        }

        // Adding The First Fragment; a restored activity already has its steps and form back
        if (savedInstanceState == null)
            // The first step receives the email and password from the extras and takes this
            // activity as its delegate.
            addFragment(CreateAnAccountFragment.newInstance(email, password, this, isSocial))
        else {
            @Suppress("UNCHECKED_CAST")
            form.putAll(savedInstanceState.getSerializable("form") as HashMap<String, String>)
            // Called directly because the listener is registered further down, so currentStep and
            // the dots must be set here for the restored fragments.
            onBackStackChanged()
        }

        // Adding the picture and Facebook or Google ID to form
        if (picture != null) {
            // These run after a restore as well, so values from the intent replace restored
            // entries that have the same key.
            form["picture"] = picture!!
        }

        if (facebookId != null) {
            form["facebook_id"] = facebookId!!
        }

        if (googleId != null) {
            form["google_id"] = googleId!!
        }

        // Setting Listener on backButton
        findViewById<Toolbar>(R.id.toolBar).setNavigationOnClickListener {
            // With more than one fragment, the animated onBackPressed pops a step; on step 0 the
            // toolbar closes the activity.
            if (supportFragmentManager.fragments.size > 1) {
                onBackPressed()
            } else {
                finish()
            }
        }

        // Adding the OnBackStackListener to manage back
        supportFragmentManager.addOnBackStackChangedListener(this)

    }

    /**
     * The current step fragment calls this when Next is tapped. Invalid data only marks the
     * current dot as an error. Valid data is merged into form before the dispatch, so the email
     * check reads the value the user just entered.
     */
    override fun didClickOnNext(fragment: RegisterFragment) {
        if (fragment.isDataValide) {
            form.putAll(fragment.data)

            when (currentStep) {
                0 -> {
                    // Step 0 must supply an "email" entry in its data, or the !! throws.
                    checkEmailExists(form["email"]!!)
                }

                1 -> {
                    addFragment(UserAgreementsFragment.newInstance(this))
                }
                // On a step index above 2, nothing happens.
                2 -> register()

            }
        } else {
            setErrorAt(currentStep)
        }
    }

    /**
     * The request runs on the IO scheduler and its result is handled on the main thread. The
     * response body is parsed as JSON, and its email_exists boolean decides the outcome: true
     * shows an alert and keeps the user on step 0, while false moves on to the data step.
     */
    private fun checkEmailExists(email: String) {
        BrilicApplication.apiInterface().checkEmailExists(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val json = JSONObject(it.string())
                val emailExists = json.getBoolean("email_exists")

                if (emailExists) {
                    val alert = AlertDialog.Builder(this)
                        .setTitle(localize("email_exists"))
                        .setMessage(localize("email_exists_message"))
                        .setPositiveButton(getString(android.R.string.ok), null)
                        .create()
                    alert.show()
                } else {
                    // The class name is the tag used in addFragment, so once the data step has
                    // been committed, another Next on step 0 does not stack a second copy.
                    if (supportFragmentManager.findFragmentByTag(AddYourDataFragment::class.java.name) == null)
                        addFragment(AddYourDataFragment.newInstance(name, this))
                }

            }, {
                // Network or parse failures are logged and shown, and the user stays on step 0.
                it.printStackTrace()
                Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
            })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A HashMap is Serializable, which lets the whole form go into the bundle and be cast back
        // in onCreate.
        outState.putSerializable("form", form)
    }

    /**
     * Counts every fragment the manager holds. For example, pushing the data step onto the email
     * step gives a size of 2 and step 1, and popping it gives 0 again.
     */
    override fun onBackStackChanged() {
        currentStep = supportFragmentManager.fragments.size - 1
        setDotState(currentStep)
    }

    override fun onBackPressed() {

        // Social users skip back to the caller from the second step instead of seeing the email
        // step again.
        if (supportFragmentManager.fragments.size == 2 && isSocial) {
            finish()
        } else {

            if (supportFragmentManager.fragments.size > 1) {

                // fade the container out and back in
                val fadeOut = ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.fragmentContainer), "alpha", 0f)
                fadeOut.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        val fadeIn = ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.fragmentContainer), "alpha", 1f)
                        fadeIn.duration = 150
                        fadeIn.start()
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })
                // The container fades out over 150 ms and fades back in once that ends. The pop
                // below is posted after 130 ms so the swap happens while the container is almost
                // transparent; a second back within that time finds one step fewer.
                fadeOut.duration = 150
                fadeOut.start()

                // popping the backstack
                Handler().postDelayed(
                    { if (supportFragmentManager.fragments.size > 1) super.onBackPressed() },
                    130
                )


            } else {
                // When only the first step remains, back closes the activity.
                finish()
            }
        }
    }

    /**
     * Fades the container out over 150 ms, then adds the fragment with its class name as both tag
     * and back stack name and fades the container back in. Because the add is recorded on the back
     * stack, back pops it and the listener moves the step. A fragment that is already visible is
     * not added again. An IllegalStateException from the commit, which a fragment transaction
     * throws after state has been saved, is only logged.
     */
    private fun addFragment(fragment: RegisterFragment) {

        findViewById<FrameLayout>(R.id.fragmentContainer).animate().alpha(0f).setDuration(150)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    try {
                        if (!fragment.isVisible) {
                            val transaction = supportFragmentManager.beginTransaction()
                            transaction.add(R.id.fragmentContainer, fragment, fragment.javaClass.name)
                            transaction.addToBackStack(fragment.javaClass.name)
                            transaction.commit()

                            findViewById<FrameLayout>(R.id.fragmentContainer).animate().alpha(1f).setDuration(150).start()
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            }).start()
    }

    /**
     * Shows the progress overlay and sends the form together with the push token read from
     * preferences. On success, the user is stored before the token, logged-in flag and socket
     * service, and the activity then hands over to MainActivity. On failure the overlay is hidden,
     * only HttpException errors reach handleHTTPError, and anything that handler throws is logged.
     */
    private fun register() {
        findViewById<FrameLayout>(R.id.progressBar).visibility = View.VISIBLE

        BrilicApplication.apiInterface().registerUser(form, getPushToken(BrilicApplication.preferences))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                findViewById<FrameLayout>(R.id.progressBar).visibility = View.GONE

                // Set the User
                BrilicApplication.user = response.user

                // Set the Token and mark the user as logged in
                BrilicApplication.instance.setUserToken(response.token, response.user.id)
                BrilicApplication.instance.setUserLoggedIn(true)
                Log.e("Register", "User Token received")

                // Starting the socket service
                startService(BrilicApplication.socketIntent)

                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                // Finishing keeps the registration wizard out of the back stack behind
                // MainActivity.
                finish()
            }, { error ->
                findViewById<FrameLayout>(R.id.progressBar).visibility = View.GONE
                error.printStackTrace()
                if (error is HttpException) {
                    try {
                        handleHTTPError(this, error)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Marks the dot for the given step index by showing the shared error layout, giving that dot
     * the error border and color, and showing its error label; indices outside 0..2 change
     * nothing. The mark stays until setDotState runs on the next back stack change.
     */
    private fun setErrorAt(step: Int) {
        when (step) {
            0 -> {
                findViewById<FrameLayout>(R.id.errorLayout).visibility = View.VISIBLE

                findViewById<TextView>(R.id.registerDot1).background = resources.getDrawable(R.drawable.layout_border_error)
                findViewById<TextView>(R.id.registerDot1)
                    .setTextColor(resources.getColor(R.color.errorColor))
                findViewById<LocalizedTextView>(R.id.registerErrorDot1).visibility = View.VISIBLE
            }

            1 -> {
                findViewById<FrameLayout>(R.id.errorLayout).visibility = View.VISIBLE

                findViewById<TextView>(R.id.registerDot2).background = resources.getDrawable(R.drawable.layout_border_error)
                findViewById<TextView>(R.id.registerDot2)
                    .setTextColor(resources.getColor(R.color.errorColor))
                findViewById<LocalizedTextView>(R.id.registerErrorDot2).visibility = View.VISIBLE
            }

            2 -> {
                findViewById<FrameLayout>(R.id.errorLayout).visibility = View.VISIBLE

                findViewById<TextView>(R.id.registerDot3).background = resources.getDrawable(R.drawable.layout_border_error)
                findViewById<TextView>(R.id.registerDot3)
                    .setTextColor(resources.getColor(R.color.errorColor))
                findViewById<LocalizedTextView>(R.id.registerErrorDot3).visibility = View.VISIBLE
            }
        }
    }

    private fun setDotState(currentStep: Int) {
        findViewById<LocalizedTextView>(R.id.registerErrorDot1).visibility = View.GONE
        findViewById<LocalizedTextView>(R.id.registerErrorDot2).visibility = View.GONE
        findViewById<LocalizedTextView>(R.id.registerErrorDot3).visibility = View.GONE

        findViewById<FrameLayout>(R.id.errorLayout).visibility = View.GONE

        when (currentStep) {
            0 -> {

                findViewById<TextView>(R.id.registerDot1).background = resources.getDrawable(R.drawable.layout_border_light_blue)
                findViewById<TextView>(R.id.registerDot1).setTextColor(resources.getColor(R.color.lightBlue))
                findViewById<LinearLayout>(R.id.registerLine1).setBackgroundColor(resources.getColor(R.color.backElementsColor))

                findViewById<TextView>(R.id.registerDot2).background = resources.getDrawable(R.drawable.layout_border_light_blue_2)
                findViewById<TextView>(R.id.registerDot2).setTextColor(resources.getColor(R.color.backElementsColor))
                findViewById<LinearLayout>(R.id.registerLine2).setBackgroundColor(resources.getColor(R.color.backElementsColor))

                findViewById<TextView>(R.id.registerDot3).background = resources.getDrawable(R.drawable.layout_border_light_blue_2)
                findViewById<TextView>(R.id.registerDot3).setTextColor(resources.getColor(R.color.backElementsColor))

            }

            1 -> {

                findViewById<TextView>(R.id.registerDot1).background = resources.getDrawable(R.drawable.layout_border_light_blue)
                findViewById<TextView>(R.id.registerDot1).setTextColor(resources.getColor(R.color.lightBlue))
                findViewById<LinearLayout>(R.id.registerLine1).setBackgroundColor(resources.getColor(R.color.lightBlue))

                findViewById<TextView>(R.id.registerDot2).background = resources.getDrawable(R.drawable.layout_border_light_blue)
                findViewById<TextView>(R.id.registerDot2).setTextColor(resources.getColor(R.color.lightBlue))
                findViewById<LinearLayout>(R.id.registerLine2).setBackgroundColor(resources.getColor(R.color.backElementsColor))

                findViewById<TextView>(R.id.registerDot3).background = resources.getDrawable(R.drawable.layout_border_light_blue_2)
                findViewById<TextView>(R.id.registerDot3).setTextColor(resources.getColor(R.color.backElementsColor))

            }

            2 -> {

                findViewById<TextView>(R.id.registerDot1).background = resources.getDrawable(R.drawable.layout_border_light_blue)
                findViewById<TextView>(R.id.registerDot1).setTextColor(resources.getColor(R.color.lightBlue))
                findViewById<LinearLayout>(R.id.registerLine1).setBackgroundColor(resources.getColor(R.color.lightBlue))

                findViewById<TextView>(R.id.registerDot2).background = resources.getDrawable(R.drawable.layout_border_light_blue)
                findViewById<TextView>(R.id.registerDot2).setTextColor(resources.getColor(R.color.lightBlue))
                findViewById<LinearLayout>(R.id.registerLine2).setBackgroundColor(resources.getColor(R.color.lightBlue))

                findViewById<TextView>(R.id.registerDot3).background = resources.getDrawable(R.drawable.layout_border_light_blue)
                findViewById<TextView>(R.id.registerDot3).setTextColor(resources.getColor(R.color.lightBlue))

            }
        }
    }

    /**
     * Extra keys that onCreate reads; the "isSocial" flag is read under its own plain key instead.
     */
    companion object {

        const val G_ID = "io.veldetro.software.brilic.ui.auth.GOOGLE_ID"
        const val F_ID = "io.veldetro.software.brilic.ui.auth.FACEBOOK_ID"
        const val NAME = "io.veldetro.software.brilic.ui.auth.NAME"
        const val EMAIL = "io.veldetro.software.brilic.ui.auth.EMAIL"
        const val PICTURE = "io.veldetro.software.brilic.ui.auth.PICTURE"
        const val PASSWORD = "io.veldetro.software.brilic.ui.auth.PASSWORD"
    }
}
