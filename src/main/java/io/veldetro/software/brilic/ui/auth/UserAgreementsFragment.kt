/*
 * Shows the user agreement step of registration: the Next button hands this fragment to a
 * RegistrationDelegate, the terms link opens a web page in a Custom Tab, and the two checkboxes
 * feed validation and the submitted data. The delegate comes from newInstance or, failing that,
 * from the hosting activity, and Next does nothing until one of them is set.
 */
package io.veldetro.software.brilic.ui.auth

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.browser.customtabs.CustomTabsIntent
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.ui.widget.localization.LocalizedCheckBox
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextView
import io.veldetro.software.brilic.utils.RegisterFragment

class UserAgreementsFragment: RegisterFragment() {

    var delegate: RegistrationDelegate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_agreement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment rebuilt by the system is created without newInstance and loses this field, so
        // the host activity is used when it implements RegistrationDelegate.
        delegate = delegate ?: activity as? RegistrationDelegate

        // Set the On Click Listener on the Next Button
        view.findViewById<FrameLayout>(R.id.nextBtn).setOnClickListener {
            delegate?.didClickOnNext(this)
        }

        // Set the On Click Listener on the Terms Button
        view.findViewById<LocalizedTextView>(R.id.termsBtn).setOnClickListener {
            val builder = CustomTabsIntent.Builder()
            val customTabsIntent = builder.build()
            // The page opens in a Custom Tab on top of the host activity, so the user stays inside
            // the app.
            customTabsIntent.launchUrl(activity!!, Uri.parse("https://terms.example/en/terms-of-use"))
        }
    }

    override fun isDataValide(): Boolean {
        // Registration can go on only once the acceptTerms box is checked; the newsletter box has
        // no effect on validity.
        return view!!.findViewById<LocalizedCheckBox>(R.id.acceptTerms).isChecked
    }

    override fun getData(): HashMap<String, String> {
        val data = HashMap<String, String>()
        // Stored as the text "true" or "false" because the map holds only strings.
        data["news_letter"] = view!!.findViewById<LocalizedCheckBox>(R.id.newsLetter).isChecked.toString()

        return data
    }

    override fun getFragmentTitle(): String {
        return "User Agreement"
    }

    companion object {
        /**
         * @return A new instance of fragment UserAgreementsFragment.
         */
        fun newInstance(delegate: RegistrationDelegate): UserAgreementsFragment {
            return UserAgreementsFragment().apply {
                arguments = Bundle()
                this.delegate = delegate
            }
        }
    }
}
