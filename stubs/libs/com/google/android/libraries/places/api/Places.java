// Stand-in for Google Places SDK 2.x (com.google.android.libraries.places.api.Places): Google's server is out of
// reach here, so the client autocompletes over StandInRegions.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ignores the request's type filter and matches any city or country containing the query,
 * case-insensitively; a blank or null query gives no predictions.
 */
public final class Places {
    private static String apiKey;

    private Places() {}

    public static synchronized void initialize(Context context, String key) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("API key must not be null or empty.");
        apiKey = key;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) throw new IllegalStateException("Places must be initialized first.");
        return request -> {
            TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
            String query = request.getQuery() == null ? "" : request.getQuery().trim();
            List<AutocompletePrediction> found = new ArrayList<>();
            if (!query.isEmpty()) {
                String q = query.toLowerCase(Locale.ROOT);
                for (StandInRegions.Region r : StandInRegions.ALL) {
                    if (r.city.toLowerCase(Locale.ROOT).contains(q) || r.country.toLowerCase(Locale.ROOT).contains(q)) {
                        found.add(new AutocompletePrediction(r.placeId, r.city, r.country, query));
                    }
                }
            }
            // Listeners added without an executor run on the main thread, as with the real client.
            source.setResult(FindAutocompletePredictionsResponse.newInstance(found));
            return source.getTask();
        };
    }
}
