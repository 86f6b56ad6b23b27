/*
 * Sends a password-reset request for the entered email. While the request runs, it shows a
 * progress bar, hides the submit label and disables the button. Both the success branch and the
 * failure branch undo those three changes. The activity also listens for layout changes of its
 * content view, such as the keyboard opening. When the visible frame no longer clears the reset
 * form, it animates the form up and widens it.
 */
package io.veldetro.software.brilic.ui.auth

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextInputEditText
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextView
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.showAlert
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import retrofit2.HttpException

class RecoveryPasswordActivity : AppCompatActivity(), ViewTreeObserver.OnGlobalLayoutListener {
    private lateinit var rootView: View
    /**
     * The y of resetLayout read in onCreate. It is the translation target when the form fits, and
     * equality with it selects scale 1 in expandSignInBtn.
     */
    private var initialLayoutPosition: Float = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recovery_passowrd)

        rootView = window.decorView.findViewById(android.R.id.content)
        // From here on, onGlobalLayout runs after each layout pass of the content view, for as
        // long as the activity lives.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)

        initialLayoutPosition = findViewById<LinearLayout>(R.id.resetLayout).y

        findViewById<Toolbar>(R.id.toolBar).setNavigationOnClickListener {
            finish()
        }

        findViewById<FrameLayout>(R.id.resetBtn).setOnClickListener {
            submitEmail()
        }
    }

    private fun submitEmail() {
        val email = findViewById<LocalizedTextInputEditText>(R.id.emailField).text?.toString()

        // Null or empty text stops here with a toast, before any progress UI is shown or any
        // network call is made.
        if (email.isNullOrEmpty()) {
            Toast.makeText(this, localize("enter_email_address"), Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the button stops a second request while one is in flight. Each subscriber
        // branch restores these three views.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<LocalizedTextView>(R.id.submitLabel).visibility = View.INVISIBLE
        findViewById<FrameLayout>(R.id.resetBtn).isEnabled = false

        BrilicApplication.apiInterface()
            .resetPassword(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { response: ResponseBody ->
                    showAlert(localize("success"), localize("instructions_sent"),
                        localize("ok"), null).show()

                    // The body's content is never read, so it is closed here.
                    response.close()
                    findViewById<LocalizedTextInputEditText>(R.id.emailField).setText("")
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    findViewById<LocalizedTextView>(R.id.submitLabel).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.resetBtn).isEnabled = true
                },
                Consumer { error: Throwable ->
                    error.printStackTrace()
                    // Only an HTTP error status shows the email_not_found alert. Other failures,
                    // such as no connection, only restore the button.
                    if (error is HttpException) {
                        showAlert(localize("error"), localize("email_not_found"),
                            localize("ok"), null).show()
                    }
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    findViewById<LocalizedTextView>(R.id.submitLabel).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.resetBtn).isEnabled = true
                }
            )
    }

    // Moves the reset form up when the visible area (e.g. with the keyboard open) no longer covers it.
    override fun onGlobalLayout() {
        val r = Rect()

        window.decorView.getWindowVisibleDisplayFrame(r)

        val visibleBottom: Int = r.bottom

        // View.bottom ignores translationY, so the check uses the form's laid-out position.
        // Example: visibleBottom 1000 and a form bottom of 1050 give 1000 - 1050 - 70 = -120, so
        // the form moves to translationY -120.
        if (visibleBottom - findViewById<LinearLayout>(R.id.resetLayout).bottom - 70 < 0) {
            expandSignInBtn((visibleBottom - findViewById<LinearLayout>(R.id.resetLayout).bottom - 70).toFloat())
        } else {
            expandSignInBtn(initialLayoutPosition)
        }
    }

    /**
     * Each call starts a new 300 ms decelerating animation of translationY to the target. It also
     * sets scaleX to 1.15, or to 1 when the target equals initialLayoutPosition.
     */
    private fun expandSignInBtn(newLayoutPosition: Float) {
        val move = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.resetLayout), "translationY", newLayoutPosition)
        var scalXY = 1.15f
        if (newLayoutPosition == initialLayoutPosition) {
            scalXY = 1f
        }
        val scaleXY = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.resetLayout), "scaleX", scalXY)
        val animation = AnimatorSet()
        animation.playTogether(move, scaleXY)

        animation.duration = 300
        animation.interpolator = DecelerateInterpolator()
        animation.start()
    }
}
