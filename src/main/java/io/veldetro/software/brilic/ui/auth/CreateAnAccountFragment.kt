/*
 * Shows the account-creation step of a registration flow, where the user enters an email, a
 * password and a repeat of the password. Values passed to newInstance are put into the arguments
 * Bundle and copied into the fields in onViewCreated. A supplied password locks both password
 * inputs. The Next button, or isSocial on a fresh start, calls didClickOnNext on the delegate.
 * isDataValide and getData read the inputs each time they are called, so their results follow
 * whatever the fields hold at that moment.
 */
package io.veldetro.software.brilic.ui.auth

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextInputEditText
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.hideKeyboard
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.RegisterFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.json.JSONObject

class CreateAnAccountFragment : RegisterFragment() {
    /**
     * Copied from the isSocial argument in onViewCreated and used only to decide whether Next is
     * reported automatically.
     */
    private var isNextStep: Boolean = false
    var delegate: RegistrationDelegate? = null
    /**
     * Only one map exists: getData overwrites its email and password entries and returns this same
     * instance, so a caller that kept an earlier result sees the newer values.
     */
    val form: HashMap<String, String> =  HashMap()

    companion object {
        // Email and password are optional. A null value is left out of the Bundle, so getString
        // later returns null and the matching fields start empty.
        fun newInstance(email: String? = null, password: String? = null, delegate: RegistrationDelegate, isSocial: Boolean): CreateAnAccountFragment {
            val args = Bundle()
            if (email != null) {
                args.putString("email", email)
            }
            if (password != null) {
                args.putString("password", password)
            }
            args.putBoolean("isSocial", isSocial)

            val fragment = CreateAnAccountFragment()
            fragment.arguments = args
            // The delegate is kept only in this field, not in the arguments Bundle; a fragment the
            // system restores takes its activity in onViewCreated.
            fragment.delegate = delegate
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_an_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A delegate set by newInstance is kept. After the system restores the fragment, the field
        // is null, so the activity is used if it implements RegistrationDelegate; otherwise Next
        // clicks do nothing.
        delegate = delegate ?: activity as? RegistrationDelegate

        val email = arguments?.getString("email")
        val password = arguments?.getString("password")
        // The !! throws if the fragment was created without the arguments that newInstance sets.
        isNextStep = arguments!!.getBoolean("isSocial")

        requireView().findViewById<LocalizedTextInputEditText>(R.id.emailInput).setText(email)
        requireView().findViewById<LocalizedTextInputEditText>(R.id.passwordInput).setText(password)
        // The repeat field gets the same password, so a prefilled pair already passes the match
        // check in isDataValide.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.passwordRepeatInput).setText(password)

        requireView().findViewById<LinearLayout>(R.id.rootLayout).setOnClickListener {
            hideKeyboard(activity!!)
        }

        // Both password inputs stay editable only when no password was supplied.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.passwordInput).isEnabled = password == null
        requireView().findViewById<LocalizedTextInputEditText>(R.id.passwordRepeatInput).isEnabled = password == null

        requireView().findViewById<FrameLayout>(R.id.nextBtn).setOnClickListener {
            delegate?.didClickOnNext(this)
        }

        // When isSocial is set, the step is reported as finished without waiting for the Next
        // click; a restored step has done so already.
        if (isNextStep && savedInstanceState == null) {
            delegate?.didClickOnNext(this)
        }
    }

    override fun getFragmentTitle(): String {
        return localize("create_an_account")
    }

    /**
     * Valid only when email, password and repeat are all non-empty and the password equals the
     * repeat. For example, "abc" with "abd" gives false, and an empty email with matching
     * passwords also gives false.
     */
    override fun isDataValide(): Boolean {
        val email = requireView().findViewById<LocalizedTextInputEditText>(R.id.emailInput)
        var isValide = email.text!!.isNotEmpty()

        if (requireView().findViewById<LocalizedTextInputEditText>(R.id.passwordInput).text!!.isEmpty())
            isValide = false

        if (requireView().findViewById<LocalizedTextInputEditText>(R.id.passwordRepeatInput).text!!.isNotEmpty()) {
            if (requireView().findViewById<LocalizedTextInputEditText>(R.id.passwordInput).text!!.toString() != requireView().findViewById<LocalizedTextInputEditText>(
                    R.id.passwordRepeatInput).text!!.toString())
                isValide = false
        } else {
            isValide = false
        }

        return isValide
    }

    @SuppressLint("CheckResult")
    private fun checkEmailExists(email: String) {
        BrilicApplication.apiInterface()
            .checkEmailExists(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { response: ResponseBody ->
                    val jsonObj = JSONObject(response.string())

                    if (jsonObj.getBoolean("email_exists")) {

                        val alert = AlertDialog.Builder(activity!!)
                            .setTitle(localize("email_exists"))
                            .setMessage(localize("email_exists_message"))
                            .setPositiveButton(getString(android.R.string.ok), null)
                            .create()
                        alert.show()
                    }
                },
                Consumer { error: Throwable ->

                })
    }

    /**
     * The text is read at call time, so edits made after Next are included.
     */
    override fun getData(): HashMap<String, String> {
        val email = requireView().findViewById<LocalizedTextInputEditText>(R.id.emailInput)
        val password = requireView().findViewById<LocalizedTextInputEditText>(R.id.passwordInput)

        form["email"] = email.text.toString()
        form["password"] = password.text.toString()

        return form
    }
}
