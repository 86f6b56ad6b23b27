/*
 * Turns the Graph API reply for the Facebook user into a login attempt through
 * LoginActivity.tryToLoginUser, passing the Facebook id as both password and fbId. A null reply
 * logs out of Facebook, shows a toast and restores the login controls.
 */
package io.veldetro.software.brilic.ui.auth

import android.view.View
import android.widget.Toast

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager

import kotlinx.android.synthetic.main.activty_login.*

import org.json.JSONObject

class LoginFacebookRequestCallback(private val activity: LoginActivity) :
    GraphRequest.GraphJSONObjectCallback {

    override fun onCompleted(responseJSON: JSONObject?, response: GraphResponse?) {
        if (responseJSON == null) {
            Toast.makeText(activity, "Error occurred", Toast.LENGTH_SHORT).show()
            // Logging out clears the Facebook session, so the next button press starts a new
            // login.
            LoginManager.getInstance().logOut()

            activity.signInBtn.isClickable = true
            activity.facebookBtn.isClickable = true
            activity.googleBtn.isClickable = true
            activity.signUpBtn.isClickable = true

            activity.signInProgress.visibility = View.GONE
            activity.signInLabel.visibility = View.VISIBLE
        } else {
            val id = responseJSON.getString("id")
            val name = responseJSON.getString("name")
            // getString and getJSONObject throw JSONException if these fields are missing, whereas
            // email is read with optString.
            val picture = responseJSON.getJSONObject("picture")
                .getJSONObject("data").getString("url")
            var email = responseJSON.optString("email", "")

            // Without a shared e-mail, one is built from the profile name
            if (email.isEmpty()) {
                // Spaces become underscores and the text is lowercased, so Foo Bar turns into
                // foo_bar before the fixed domain.
                email = "${name.replace(" ", "_").toLowerCase()}@social.example"
            }

            val password = responseJSON.getString("id")

            // id goes in by position as fbId, which leaves googleId null.
            activity.tryToLoginUser(email, password, name, picture, id)
        }
    }
}
