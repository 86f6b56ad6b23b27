/*
 * Receives the outcome of the Facebook login started from LoginActivity. On success it asks the
 * Graph API for the current user's id, name, large picture and e-mail, and
 * LoginFacebookRequestCallback handles the reply. On cancel or error it makes the four buttons
 * clickable again and swaps the progress indicator back for the label.
 */
package io.veldetro.software.brilic.ui.auth

import android.os.Bundle
import android.view.View

import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult

import kotlinx.android.synthetic.main.activty_login.*

class LoginFacebookCallback(private val activity: LoginActivity) : FacebookCallback<LoginResult> {

    override fun onSuccess(loginResult: LoginResult) {
        val request = GraphRequest.newMeRequest(
            AccessToken.getCurrentAccessToken(),
            LoginFacebookRequestCallback(activity)
        )
        val parameters = Bundle()
        parameters.putString("fields", "id,name,picture.type(large),email")
        request.parameters = parameters
        // The reply arrives later in LoginFacebookRequestCallback.onCompleted, so the buttons stay
        // disabled until then.
        request.executeAsync()
    }

    override fun onCancel() {
        activity.signInBtn.isClickable = true
        activity.facebookBtn.isClickable = true
        activity.googleBtn.isClickable = true
        activity.signUpBtn.isClickable = true

        activity.signInProgress.visibility = View.GONE
        activity.signInLabel.visibility = View.VISIBLE
    }

    override fun onError(exception: FacebookException?) {
        exception?.printStackTrace()

        activity.signInBtn.isClickable = true
        activity.facebookBtn.isClickable = true
        activity.googleBtn.isClickable = true
        activity.signUpBtn.isClickable = true

        activity.signInProgress.visibility = View.GONE
        activity.signInLabel.visibility = View.VISIBLE
    }
}
