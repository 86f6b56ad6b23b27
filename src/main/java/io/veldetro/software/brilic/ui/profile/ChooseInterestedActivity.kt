/*
 * Shows a bottom sheet where the user picks which gender they want to find, then sends that choice
 * to the server. The three option tiles and the opening state all go through setCheckedWantGender,
 * which marks one tile as selected and writes the matching value into form. save posts form as it
 * stands, so the request carries whatever was picked last. On success the returned user replaces
 * BrilicApplication.user and a "user_data_update" broadcast goes out before the sheet closes.
 */
package io.veldetro.software.brilic.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.ui.widget.localization.LocalizedButton
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.handleHTTPError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

class ChooseInterestedActivity: BottomSheetDialogFragment() {
    /**
     * Request body for save; it only ever holds the key want_to_find, which setCheckedWantGender
     * fills in.
     */
    val form = HashMap<String, String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_choose_interesed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FrameLayout>(R.id.wantFemale).setOnClickListener {
            setCheckedWantGender(0)
        }

        requireView().findViewById<FrameLayout>(R.id.wantMale).setOnClickListener {
            setCheckedWantGender(1)
        }

        requireView().findViewById<FrameLayout>(R.id.wantBoth).setOnClickListener {
            setCheckedWantGender(2)
        }

        // Anything other than "male" or "both" falls back to female
        val type = when (BrilicApplication.user.wantToFind) {
            "male" -> 1
            "both" -> 2
            else -> 0
        }
        // This runs before any tap, so form already holds a value and the tiles match the stored
        // user even if save is pressed at once; for example, a stored "male" gives 1, which
        // selects wantMale.
        setCheckedWantGender(type)
        requireView().findViewById<LocalizedButton>(R.id.saveBtn).setOnClickListener {
            save()
        }
    }

    /**
     * The sheet closes on either outcome. An HTTP error goes to handleHTTPError, and if that
     * handler throws, the message is shown as a toast; any other error is only printed.
     */
    fun save() {
        BrilicApplication.apiInterface().updateUserInterested(form)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                BrilicApplication.user = it
                LocalBroadcastManager.getInstance(activity!!).sendBroadcast(Intent("user_data_update"))
                dismiss()
            }, {
                it.printStackTrace()
                if (it is HttpException) {
                    try {
                        activity?.let { activity -> handleHTTPError(activity, it) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(activity!!, it.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                }
                dismiss()
            })
    }




    /**
     * Index 0, 1 and 2 mean female, male and both. Exactly one tile ends up selected and form gets
     * the matching word, while any other index changes nothing.
     */
    private fun setCheckedWantGender(type: Int) {
        when(type) {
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

    companion object {
        /**
         * Returns a sheet with an empty arguments bundle; the sheet reads no arguments.
         */
        fun newInstance(): ChooseInterestedActivity {
            val args = Bundle()
            val fragment = ChooseInterestedActivity()
            fragment.arguments = args
            return fragment
        }
    }
}
