/*
 * Shows a bottom sheet where the user edits search preferences (age range, wanted gender, place)
 * and submits them. Setup seeds the shared form map from BrilicApplication.user's search
 * preference, and every listener and the place receiver only overwrite entries in that map. save()
 * sends the whole map, replaces the app user with the reply, broadcasts "search_filter_apply" and
 * dismisses the sheet. The receiver registered in onViewCreated and the pending request are both
 * released in onDestroy.
 */
package io.veldetro.software.brilic.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.GooglePlace
import io.veldetro.software.brilic.ui.widget.localization.LocalizedButton
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextView
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.handleHTTPError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

class SearchFilterFragment : BottomSheetDialogFragment() {

    /**
     * Request body for save(), keyed min_age, max_age, want_to_find and place_id. place_id is
     * present only after a place is picked in this sheet, because the stored country or city is
     * shown on screen but never copied in here.
     */
    private var form: HashMap<String, String> = HashMap()
    /**
     * Holds the latest request so onDestroy can dispose it; each save() call replaces it.
     */
    private var saving: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val filter = IntentFilter("country_selected")
        // Must stay paired with the unregister in onDestroy, or the receiver would keep writing
        // into a sheet that is gone.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(broadcastReceiver, filter)

        val user = BrilicApplication.user
        val range = requireView().findViewById<CrystalRangeSeekbar>(R.id.searchFilterRangeSeekBar)
        // Both ages must be present, since the !! throws if searchPreference or either age is
        // null.
        range.setMinStartValue(user.searchPreference?.minAge?.toFloat()!!)
        range.setMaxStartValue(user.searchPreference?.maxAge?.toFloat()!!)
        // The floor of 18 is set after the start values, and apply() commits all three at once.
        range.setMinValue(18f)
        range.apply()

        // Seeded here so saving without moving the seek bar still sends the stored ages.
        form["min_age"] = user.searchPreference?.minAge!!.toString()
        form["max_age"] = user.searchPreference?.maxAge!!.toString()

        Log.e("MinAge", user.searchPreference?.minAge!!.toFloat().toString())
        Log.e("MaxAge", user.searchPreference?.maxAge!!.toString())

        // Fires repeatedly while dragging and only refreshes the label; the form is left alone
        // until the final-value listener runs.
        range.setOnRangeSeekbarChangeListener { minValue, maxValue ->
            val rangeText = requireView().findViewById<TextView>(R.id.searchFilterRangeTextView)
            rangeText.text = "$minValue-$maxValue"
        }

        // Runs once when the drag ends, and toInt() drops any fraction before storing the ages, so
        // 25.0 is sent as "25".
        range.setOnRangeSeekbarFinalValueListener { minValue, maxValue ->
            Log.e("MinAge Final", minValue.toInt().toString())
            Log.e("MaxAge Final", maxValue.toInt().toString())
            form.set("min_age", minValue.toInt().toString())
            form.set("max_age", maxValue.toInt().toString())
        }

        requireView().findViewById<RelativeLayout>(R.id.searchFilterPlaceSelectLayout)
            .setOnClickListener {
                startActivity(Intent(activity!!, CountrySelectActivity::class.java))
            }

        // Maps the stored preference onto a tile index, for example "both" gives 2. Null or any
        // unknown value falls back to 0, which setCheckedWantGender then stores as "female".
        val prefGender = when (BrilicApplication.user.searchPreference?.interestedIn) {
            "female" -> {
                0
            }
            "male" -> {
                1
            }
            "both" -> {
                2
            }
            else -> {
                0
            }
        }

        // Besides highlighting a tile, this writes want_to_find, so the form holds it even if the
        // user never taps a tile.
        setCheckedWantGender(prefGender)

        requireView().findViewById<RelativeLayout>(R.id.wantFemale).setOnClickListener {
            setCheckedWantGender(0)
        }

        requireView().findViewById<RelativeLayout>(R.id.wantMale).setOnClickListener {
            setCheckedWantGender(1)
        }

        requireView().findViewById<RelativeLayout>(R.id.wantBoth).setOnClickListener {
            setCheckedWantGender(2)
        }

        if (user.searchPreference?.fromCountry != null) {
            requireView().findViewById<LocalizedTextView>(R.id.searchFilterPlaceName)
                .setText(user.searchPreference?.fromCountry?.commonName.toString())
        }

        // Checked after the country, so when a city exists the label ends up as "Country, City"
        // and replaces the country-only text.
        if (user.searchPreference?.fromCity != null) {
            requireView().findViewById<LocalizedTextView>(R.id.searchFilterPlaceName)
                .setText(
                    "${user.searchPreference?.fromCountry?.commonName}, ${user.searchPreference
                        ?.fromCity?.name}"
                )
        }

        requireView().findViewById<LocalizedButton>(R.id.searchFilterSaveBtn).setOnClickListener {
            save()
        }
    }

    /**
     * Ignores null intents and intents without a googlePlace extra, and acts only on
     * "country_selected". A picked place replaces the label, stores its placeId for save(), and
     * turns the text black.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            val googlePlace =
                intent.extras?.getParcelable<GooglePlace>("googlePlace") ?: return
            when (intent.action) {
                "country_selected" -> {
                    requireView().findViewById<LocalizedTextView>(R.id.searchFilterPlaceName)
                        .setText(googlePlace.name)
                    form["place_id"] = googlePlace.placeId
                    requireView().findViewById<LocalizedTextView>(R.id.searchFilterPlaceName)
                        .setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * Highlights exactly one of the three tiles and records the matching want_to_find value. Any
     * type outside 0 to 2 changes nothing.
     */
    private fun setCheckedWantGender(type: Int) {
        when (type) {
            0 -> {
                requireView().findViewById<RelativeLayout>(R.id.wantFemale)
                    .setBackground(resources.getDrawable(R.drawable.switch_state_selected))
                requireView().findViewById<RelativeLayout>(R.id.wantMale)
                    .setBackground(resources.getDrawable(R.drawable.switch_state_no_selected))
                requireView().findViewById<RelativeLayout>(R.id.wantBoth)
                    .setBackground(resources.getDrawable(R.drawable.switch_state_no_selected))
                form["want_to_find"] = "female"
            }
            1 -> {
                requireView().findViewById<RelativeLayout>(R.id.wantFemale)
                    .setBackground(resources.getDrawable(R.drawable.switch_state_no_selected))
                requireView().findViewById<RelativeLayout>(R.id.wantMale)
                    .setBackground(resources.getDrawable(R.drawable.switch_state_selected))
                requireView().findViewById<RelativeLayout>(R.id.wantBoth)
                    .setBackground(resources.getDrawable(R.drawable.switch_state_no_selected))
                form["want_to_find"] = "male"
            }
            2 -> {
                requireView().findViewById<RelativeLayout>(R.id.wantFemale)
                    .setBackground(resources.getDrawable(R.drawable.switch_state_no_selected))
                requireView().findViewById<RelativeLayout>(R.id.wantMale)
                    .setBackground(resources.getDrawable(R.drawable.switch_state_no_selected))
                requireView().findViewById<RelativeLayout>(R.id.wantBoth)
                    .setBackground(resources.getDrawable(R.drawable.switch_state_selected))
                form["want_to_find"] = "both"
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(broadcastReceiver)
        // A save still running when the sheet goes has no sheet left to answer to.
        saving?.dispose()
    }

    /**
     * Runs the request on the io scheduler and handles the result on the main thread.
     */
    private fun save() {
        saving = BrilicApplication.apiInterface().searchFilter(form)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Replacing the global user means the next time this sheet opens, it is seeded
                // with the values just saved.
                BrilicApplication.user = it
                val intent = Intent("search_filter_apply")
                // The broadcast is sent only while the fragment is still attached to an activity.
                if (activity != null) {
                    LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
                }
                dismiss()
            }, {
                it.printStackTrace()
                // HTTP errors go to handleHTTPError. If that handler throws, a toast with the
                // error message is shown instead.
                if (it is HttpException) {
                    try {
                        activity?.let { activity -> handleHTTPError(activity, it) }
                    } catch (t: Throwable) {
                        Toast.makeText(activity!!, it.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(activity!!, it.localizedMessage, Toast.LENGTH_SHORT).show()
                }
                // The sheet closes on failure as well as on success, so the edits made in it are
                // not kept.
                dismiss()
            })
    }

    companion object {

        /**
         * Passes an empty argument bundle, because the sheet reads all its data from
         * BrilicApplication.user.
         */
        fun newInstance(): SearchFilterFragment {
            val args = Bundle()
            val fragment = SearchFilterFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
