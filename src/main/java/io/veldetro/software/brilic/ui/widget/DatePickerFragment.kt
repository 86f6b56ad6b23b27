/*
 * Shows a date picker dialog in the holo light theme, opening on the current date. Choosing a date
 * only displays it in a toast.
 */
package io.veldetro.software.brilic.ui.widget

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class DatePickerFragment() : DialogFragment() {

    private val dateSetListener = DatePickerDialog.OnDateSetListener{
            // The picker's month is zero-based, hence the +1: choosing March gives 2 and the toast
            // shows 3.
            picker, year, month, day ->
        Toast.makeText(
            activity, "selected date is " + picker.year +
                    " / " + (picker.month + 1) + " / " + picker.dayOfMonth,
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val cal = Calendar.getInstance()

        val year = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based too, which is the form DatePickerDialog expects.
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)

        return DatePickerDialog(activity!!, AlertDialog.THEME_HOLO_LIGHT, dateSetListener, year, month, day)
    }

}
