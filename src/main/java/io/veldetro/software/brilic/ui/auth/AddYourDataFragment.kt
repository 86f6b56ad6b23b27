/*
 * Collects a registering user's name, gender, sought gender, place and birthday into a string map
 * that the registration flow reads through getData. Click handlers on the selection tiles and the
 * date picker write into form as the user chooses. The place arrives asynchronously through a
 * local broadcast with action "country_selected", which the fragment listens for from
 * onViewCreated until onDestroy. The name is copied into form only inside isDataValide, so the map
 * holds it only after that check has run with a non-empty field. The Next button hands the
 * fragment to a RegistrationDelegate, taken from newInstance or else from the hosting activity.
 */
package io.veldetro.software.brilic.ui.auth

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.GooglePlace
import io.veldetro.software.brilic.ui.main.CountrySelectActivity
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextInputEditText
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextView
import io.veldetro.software.brilic.utils.RegisterFragment
import io.veldetro.software.brilic.utils.hideKeyboard
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class AddYourDataFragment : RegisterFragment() {
    /**
     * Keys written are "place_id", "gender", "want_to_find", "name" and "birthday"; each stays
     * absent until its choice is made, and nothing ever removes a key once set.
     */
    val form: HashMap<String, String> = HashMap()

    /**
     * Display format only, e.g. 1 February 1985 shows as "01 February 1985" with the month name in
     * the device locale, while form stores the separate yyyy-MM-dd form.
     */
    private val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
    var delegate: RegistrationDelegate? = null

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return

            // A broadcast without a "googlePlace" parcelable is ignored, so form keeps any earlier
            // place_id.
            val googlePlace = intent.extras?.getParcelable("googlePlace") as GooglePlace?

            if (googlePlace != null) {
                when (intent.action) {
                    "country_selected" -> {
                        val textView = requireView().findViewById<LocalizedTextView>(R.id.choosePlacesText)
                        textView.text = googlePlace.name
                        form["place_id"] = googlePlace.placeId
                        requireView().findViewById<LocalizedTextView>(R.id.choosePlacesText).setTextColor(Color.BLACK)
                    }
                }

            }

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_your_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A delegate already set by newInstance wins; otherwise the activity is used only if it
        // implements RegistrationDelegate, and if not the field stays null and Next does nothing.
        delegate = delegate ?: activity as? RegistrationDelegate

        val intentFilter = IntentFilter("country_selected")
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(broadcastReceiver, intentFilter)


        requireView().findViewById<FrameLayout>(R.id.genderFemale).setOnClickListener {
            requireView().findViewById<LocalizedTextInputEditText>(R.id.nameInput).clearFocus()
            // Gender codes are 0 for female and 1 for male, matching setCheckedGender.
            setCheckedGender(0)
        }
        requireView().findViewById<FrameLayout>(R.id.genderMale).setOnClickListener {
            requireView().findViewById<LocalizedTextInputEditText>(R.id.nameInput).clearFocus()
            setCheckedGender(1)
        }

        // With no "name" argument this is null, and setText(null) leaves the field empty.
        val name = arguments?.getString("name", null)
        requireView().findViewById<LocalizedTextInputEditText>(R.id.nameInput).setText(name)


        requireView().findViewById<LocalizedTextView>(R.id.choosePlacesText).setOnClickListener {
            requireView().findViewById<LocalizedTextInputEditText>(R.id.nameInput).clearFocus()
            requireView().findViewById<LocalizedTextView>(R.id.choosePlacesText).isEnabled = false
            // The chosen place is expected back through the "country_selected" broadcast handled
            // by broadcastReceiver, not as an activity result.
            activity!!.startActivity(Intent(activity!!, CountrySelectActivity::class.java))
            // Re-enable shortly after to prevent double taps opening the picker twice
            Handler().postDelayed({
                requireView().findViewById<LocalizedTextView>(R.id.choosePlacesText).isEnabled = true
            }, 200)
        }

        requireView().findViewById<RelativeLayout>(R.id.rootLayout).setOnClickListener {
            hideKeyboard(activity!!)
        }

        requireView().findViewById<FrameLayout>(R.id.wantFemale).setOnClickListener {
            // Wanted-gender codes are 0 female, 1 male and 2 both, matching setCheckedWantGender.
            setCheckedWantGender(0)
        }
        requireView().findViewById<FrameLayout>(R.id.wantMale).setOnClickListener {
            setCheckedWantGender(1)
        }
        requireView().findViewById<FrameLayout>(R.id.wantBoth).setOnClickListener {
            setCheckedWantGender(2)
        }

        requireView().findViewById<LocalizedTextView>(R.id.birthDayText).setOnClickListener {
            openDatePicker()
        }

        requireView().findViewById<FrameLayout>(R.id.nextBtn).setOnClickListener {
            // Passes this fragment so the delegate can call isDataValide and getData on it.
            delegate?.didClickOnNext(this)
        }
    }

    /**
     * Keeps the two tiles' selected state in step with the stored value; any code other than 0 or
     * 1 changes neither the tiles nor form.
     */
    private fun setCheckedGender(type: Int) {
        when (type) {
            0 -> {
                requireView().findViewById<FrameLayout>(R.id.genderFemale).isSelected = true
                requireView().findViewById<FrameLayout>(R.id.genderMale).isSelected = false
                form["gender"] = "female"
            }
            1 -> {
                requireView().findViewById<FrameLayout>(R.id.genderFemale).isSelected = false
                requireView().findViewById<FrameLayout>(R.id.genderMale).isSelected = true
                form["gender"] = "male"
            }
        }
    }

    /**
     * Exactly one of the three tiles ends up selected for codes 0 to 2; other codes change
     * nothing.
     */
    private fun setCheckedWantGender(type: Int) {
        when (type) {
            0 -> {
                requireView().findViewById<FrameLayout>(R.id.wantFemale).isSelected = true
                requireView().findViewById<FrameLayout>(R.id.wantMale).isSelected = false
                requireView().findViewById<FrameLayout>(R.id.wantBoth).isSelected = false
                form["want_to_find"] = "female"
            }
            1 -> {
                requireView().findViewById<FrameLayout>(R.id.wantFemale).isSelected = false
                requireView().findViewById<FrameLayout>(R.id.wantMale).isSelected = true
                requireView().findViewById<FrameLayout>(R.id.wantBoth).isSelected = false
                form["want_to_find"] = "male"
            }
            2 -> {
                requireView().findViewById<FrameLayout>(R.id.wantFemale).isSelected = false
                requireView().findViewById<FrameLayout>(R.id.wantMale).isSelected = false
                requireView().findViewById<FrameLayout>(R.id.wantBoth).isSelected = true
                form["want_to_find"] = "both"
            }
        }
    }

    override fun getFragmentTitle(): String = "Add your data"

    /**
     * Checks all three fields without stopping early, so a valid name is still written to form
     * even when the place or birthday is missing; gender and want_to_find are not checked here.
     */
    override fun isDataValide(): Boolean {
        var result = true

        if (requireView().findViewById<LocalizedTextInputEditText>(R.id.nameInput).text.isNullOrEmpty()) {
            result = false
        } else {
            form["name"] = requireView().findViewById<LocalizedTextInputEditText>(R.id.nameInput).text.toString()
        }

        if (requireView().findViewById<LocalizedTextView>(R.id.choosePlacesText).text.isNullOrEmpty()) {
            result = false
        }

        if (requireView().findViewById<LocalizedTextView>(R.id.birthDayText).text.isNullOrEmpty()) {
            result = false
        }

        return result
    }

    private fun openDatePicker() {

        // One Calendar is reused: it first supplies today's date, is then shifted back 18 years
        // for maxDate, and is finally overwritten with the picked date inside the listener.
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val dateSetListener = DatePickerDialog.OnDateSetListener { _, y, m, d ->
            c.set(y, m, d)
            // set(y, m, d) keeps the current time of day; picking 1 February 1985 shows "01
            // February 1985" and stores "1985-02-01" under "birthday".
            val date = c.time
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

            requireView().findViewById<LocalizedTextView>(R.id.birthDayText).text = dateFormat.format(date)
            requireView().findViewById<LocalizedTextView>(R.id.birthDayText).isSelected = true
            form["birthday"] = sdf.format(date)
        }

        val dialog = DatePickerDialog(
            activity!!,
            AlertDialog.THEME_HOLO_LIGHT,
            dateSetListener,
            year, month, day
        )

        // Latest selectable birthday is 18 years ago
        c.add(Calendar.YEAR, -18)

        dialog.datePicker.maxDate = c.timeInMillis

        // Overrides today's date passed to the constructor, so the picker always opens on 1
        // February 1985; Calendar months are zero-based, so FEBRUARY is 1.
        dialog.updateDate(1985,Calendar.FEBRUARY,1)

        dialog.show()
        requireView().findViewById<LocalizedTextInputEditText>(R.id.nameInput).clearFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the place broadcasts that were registered in onViewCreated.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiver)
    }

    override fun getData(): HashMap<String, String> {
        // Returns the live map rather than a copy, so later selections show up in it for the
        // caller.
        return form
    }

    companion object {
        /**
         * The name goes into arguments only when non-null; the delegate is set as a field, not in
         * the bundle, and onViewCreated falls back to the activity when it is null.
         */
        fun newInstance(
            name: String? = null,
            delegate: RegistrationDelegate
        ) : AddYourDataFragment {
            val args = Bundle()
            if (name != null) {
                args.putString("name", name)
            }

            val fragment = AddYourDataFragment()
            fragment.arguments = args
            fragment.delegate = delegate
            return fragment
        }
    }
}
