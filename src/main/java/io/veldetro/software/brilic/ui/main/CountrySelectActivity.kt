/*
 * Lets the user pick a region through Google Places autocomplete and hands the choice back by
 * local broadcast. Each text change sends a prediction request filtered to regions. On success,
 * the shared result list is cleared, refilled and passed to the GooglePlacesAdapter. Tapping a row
 * broadcasts a GooglePlace built from its place id and primary text under "country_selected", then
 * closes the activity. Callers receive the choice only through a receiver registered for that
 * action, because no activity result is set.
 */
package io.veldetro.software.brilic.ui.main

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.GooglePlacesAdapter
import io.veldetro.software.brilic.models.GooglePlace
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextInputEditText
import io.veldetro.software.brilic.utils.BrilicApplication

class CountrySelectActivity : AppCompatActivity(), GooglePlacesAdapter.OnItemClickListener {
    /**
     * This one list is reused for every response, so the adapter always gets the same instance
     * with new contents.
     */
    var result : ArrayList<AutocompletePrediction> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_select)
        // The screen is locked to portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        findViewById<Toolbar>(R.id.toolBar).setNavigationOnClickListener {
            finish()
        }
        val adapter = GooglePlacesAdapter(this)
        // Registering this activity routes row taps to onCountryClicked.
        adapter.addOnItemClickListener(this)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        val searchView = findViewById<LocalizedTextInputEditText>(R.id.enterCountryInput)
        searchView.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each change sends a new request built from the field's full current text.
                // TypeFilter.REGIONS limits predictions to region-type places.
                val request = FindAutocompletePredictionsRequest.builder()
                    .setTypeFilter(TypeFilter.REGIONS)
                    .setQuery(s.toString())
                    .build()

                // The Places client is held on the application class. Task listeners added without
                // an executor run on the main thread, so the adapter can be updated directly.
                BrilicApplication.placesClient.findAutocompletePredictions(request).addOnSuccessListener { response ->
                    result.clear()
                    for (prediction in response.autocompletePredictions) {
                        result.add(prediction)
                    }
                    adapter.refreshList(result)
                }.addOnFailureListener { exp ->
                    Toast.makeText(this@CountrySelectActivity, exp.localizedMessage, Toast.LENGTH_SHORT).show()
                    exp.printStackTrace()
                }
            }
        })
    }

    override fun onCountryClicked(item: AutocompletePrediction) {
        // return selection
        val countryIntent = Intent("country_selected")
        // getPrimaryText(null) returns the main text without styling spans, and only the place id
        // and that text are sent.
        countryIntent.putExtra("googlePlace", GooglePlace(item.placeId, item.getPrimaryText(null).toString()))
        LocalBroadcastManager.getInstance(this@CountrySelectActivity).sendBroadcast(countryIntent)
        // The activity finishes right after the broadcast is queued, and sendBroadcast does not
        // wait for receivers.
        finish()
    }

}
