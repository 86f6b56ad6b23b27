/*
 * Shows a bottom sheet for editing the user's location and spoken languages, then saves both in
 * one request. It fills its labels and form from BrilicApplication.user. It then listens on
 * LocalBroadcastManager for "country_selected" and "spoken_language_selected", which the picker
 * screens it starts send back, and each answer updates a label and the matching form entry. save
 * posts form and, on success, stores the returned user and sends "user_data_update". The receiver
 * is registered in onViewCreated and must be unregistered in onDestroy, where any running save is
 * also disposed.
 */
package io.veldetro.software.brilic.ui.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.GooglePlace
import io.veldetro.software.brilic.models.Language
import io.veldetro.software.brilic.ui.main.CountrySelectActivity
import io.veldetro.software.brilic.ui.widget.localization.LocalizedButton
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextView
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.handleHTTPError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import retrofit2.HttpException

class LocalizationActivity: BottomSheetDialogFragment() {
    /**
     * Holds "languages" as a JSON array string from the start, but holds "place_id" only once a
     * place has been picked. A save without a new place therefore sends just the languages.
     */
    val form = HashMap<String, String>()
    /**
     * Working copy of the chosen languages; each update replaces it whole rather than merging into
     * it.
     */
    private val spokenLanguage = ArrayList<Language>()
    private var saveRequest: Disposable? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_localization, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val filter = IntentFilter("country_selected")
        filter.addAction("spoken_language_selected")
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(broadcastReceiver, filter)
        requireView().findViewById<LocalizedButton>(R.id.saveBtn).setOnClickListener {
            save()
        }
        requireView().findViewById<RelativeLayout>(R.id.localizationMyLocation).setOnClickListener {
            startActivity(Intent(activity!!, CountrySelectActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.localizationSpoken).setOnClickListener {
            startActivity(Intent(activity!!, SpokenLanguageActivity::class.java))
        }
        inflateDefaultData()
    }

    /**
     * Builds "city, country", or just the country when no city is set; for example, city Lyon and
     * country France give "Lyon, France". Passing the stored languages through
     * updateSpokenLanguages also puts their ids into form.
     */
    private fun inflateDefaultData() {
        var locationPlaceHolder = ""
        if (BrilicApplication.user.city != null) {
            locationPlaceHolder = "${BrilicApplication.user.city!!.name}, "
        }
        locationPlaceHolder += BrilicApplication.user.country!!.commonName
        requireView().findViewById<LocalizedTextView>(R.id.locationLabel).text = locationPlaceHolder
        updateSpokenLanguages(BrilicApplication.user.spokenLanguage)
    }

    /**
     * The request is kept in saveRequest so onDestroy can dispose it. Failures are handled as in
     * the gender sheet, except that a non-HTTP error is also shown as a toast before the sheet
     * closes.
     */
    fun save() {
        saveRequest = BrilicApplication.apiInterface().updateSpokenLanguageAndLocation(form)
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
                } else {
                    Toast.makeText(activity!!, it.localizedMessage, Toast.LENGTH_LONG).show()
                }
                dismiss()
            })
    }

    // Receives the place and language choices made in the picker screens
    private val broadcastReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // Both extras are read for every action, but only the one that matches the action is
            // used.
            val place: GooglePlace? = intent.extras?.getParcelable("googlePlace")
            val languages = intent.extras?.getParcelableArrayList<Language>("languages")
            when (intent.action) {
                "country_selected" -> {
                    requireView().findViewById<LocalizedTextView>(R.id.locationLabel).text = place?.name
                    // The label shows the place name, while the server gets the place's placeId.
                    form["place_id"] = place?.placeId!!
                }
                "spoken_language_selected" -> {
                    updateSpokenLanguages(languages)
                }
            }
        }

    }

    /**
     * Sets the label to the language names joined by commas and form["languages"] to their ids as
     * a JSON array. For example, English and French with numeric ids 3 and 7 give "English,
     * French" and "[3,7]", and an empty list gives an empty label and "[]".
     */
    fun updateSpokenLanguages(spokenLanguage: ArrayList<Language>?) {
        this.spokenLanguage.clear()
        this.spokenLanguage.addAll(spokenLanguage!!)
        val jsonArray = JSONArray()
        val placeHolder = this.spokenLanguage.joinToString(separator = ", ") { it.name }
        requireView().findViewById<LocalizedTextView>(R.id.localizationSpokenText).text = placeHolder
        for (language in this.spokenLanguage)
            jsonArray.put(language.id)
        form["languages"] = jsonArray.toString()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A save still running when the sheet goes has no sheet left to answer.
        saveRequest?.dispose()
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiver)
    }

    companion object {
        fun newInstance(): LocalizationActivity {
            val args = Bundle()
            val fragment = LocalizationActivity()
            fragment.arguments = args
            return fragment
        }
    }
}
