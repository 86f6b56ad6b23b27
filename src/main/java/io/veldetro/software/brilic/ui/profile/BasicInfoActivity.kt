/*
 * Bottom sheet for editing the signed-in user's name, gender and birthday. onViewCreated seeds the
 * shared form map from BrilicApplication.user and wires up the controls. setCheckedGender and the
 * date picker write into form as the user changes things, and save adds the name and sends the
 * whole map in one update request. On success the returned user replaces the stored one and a
 * local broadcast tells other screens. The sheet closes whether the request succeeds or fails.
 */
package io.veldetro.software.brilic.ui.profile

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.handleHTTPError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_basic_info.view.*
import retrofit2.HttpException

class BasicInfoActivity : BottomSheetDialogFragment() {

    /**
     * Request body for updatePersonalData, keyed by gender, birthday and name. It starts from the
     * user's current values, so fields the user leaves alone are sent unchanged.
     */
    val form: HashMap<String, String> = HashMap()

    companion object {
        // The arguments bundle is empty; the sheet reads everything it shows from
        // BrilicApplication.user.
        fun newInstance(): BasicInfoActivity {
            val args = Bundle()

            val fragment = BasicInfoActivity()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.activity_basic_info,
            container,
            false
        )
    }

    /**
     * fromData reads the stored year-month-day birthday. dateFormat renders it for birthDayText
     * with the full month name in the device locale.
     */
    private val fromData = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both fields must be non-null on the stored user, because !! throws otherwise. Seeding
        // them here lets save send them even if the controls are never touched.
        form["gender"] = BrilicApplication.user.gender!!
        form["birthday"] = BrilicApplication.user.birthday!!

        requireView().genderFemale.setOnClickListener {
            setCheckedGender(0)
        }

        requireView().genderMale.setOnClickListener {
            setCheckedGender(1)
        }

        requireView().birthDayText.setOnClickListener {
            openDatePicker()
        }

        requireView().saveBtn.setOnClickListener {
            save()
        }

        requireView().nameInput.setText(BrilicApplication.user.name)

        // Any stored gender other than female or male maps to -1. That selects neither button and
        // leaves the loaded gender in form.
        setCheckedGender(
            when (BrilicApplication.user.gender) {
                "female" -> 0
                "male" -> 1
                else -> -1
            }
        )

        // The stored birthday must match yyyy-MM-dd or parse throws. The field is marked selected
        // whenever it has text.
        val date = fromData.parse(BrilicApplication.user.birthday)
        requireView().birthDayText.text = dateFormat.format(date!!)
        requireView().birthDayText.isSelected = requireView().birthDayText.text!!.isNotEmpty()

    }

    /**
     * The name is read at click time, so the latest typed text goes into form before the request
     * is built.
     */
    fun save() {
        form["name"] = requireView().nameInput.text.toString()
        BrilicApplication.apiInterface().updatePersonalData(form)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    BrilicApplication.user = it
                    val intent = Intent("user_data_update")
                    // Receivers of user_data_update can reload from BrilicApplication.user,
                    // because it is replaced before the broadcast goes out.
                    LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
                    dismiss()
                }, {
                    it.printStackTrace()
                    if (it is HttpException) {
                        try {
                            activity?.let { activity -> handleHTTPError(activity, it) }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(activity!!, it.localizedMessage, Toast.LENGTH_LONG)
                                .show()
                        }
                    }

                    // The sheet also closes on any failure, so the edits are dropped and the user
                    // must reopen it to try again.
                    dismiss()
                }
            )
    }

    /**
     * 0 selects female and 1 selects male, each updating both buttons and form; any other value
     * changes nothing.
     */
    private fun setCheckedGender(type: Int) {

        when (type) {
            0 -> {
                requireView().genderFemale.isSelected = true
                requireView().genderMale.isSelected = false
                form["gender"] = "female"
            }
            1 -> {
                requireView().genderFemale.isSelected = false
                requireView().genderMale.isSelected = true
                form["gender"] = "male"
            }
        }
    }

    /**
     * The dialog is built on today's date in a Holo light theme. Then the selectable range is
     * capped at the same day 18 years back, and the shown date jumps to 1 February 1985. The
     * Calendar c is shared: add(-18) runs after the listener is built, but the listener's c.set
     * replaces year, month and day before formatting.
     */
    private fun openDatePicker() {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        val datePickerDialog = DatePickerDialog(
            activity!!, AlertDialog.THEME_HOLO_LIGHT,
            DatePickerDialog.OnDateSetListener { _: DatePicker, year: Int, month: Int, day: Int ->
                c.set(year, month, day)
                // The text shows the long format, while form stores month+1 and day unpadded; for
                // example, month 0 with day 5 becomes year-1-5.
                requireView().birthDayText.text = dateFormat.format(c.time)
                requireView().birthDayText.isSelected = requireView().birthDayText.text!!.isNotEmpty()
                // DatePicker months are zero-based
                form["birthday"] = "$year-${month + 1}-$day"
            }, year, month, day
        )
        c.add(Calendar.YEAR, -18)
        datePickerDialog.datePicker.maxDate = c.timeInMillis
        datePickerDialog.updateDate(
            1985,
            Calendar.FEBRUARY,
            1
        )
        datePickerDialog.show()
    }
}
