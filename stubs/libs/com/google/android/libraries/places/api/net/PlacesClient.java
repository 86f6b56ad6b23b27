// Stand-in for Google Places SDK 2.x PlacesClient (com.google.android.libraries.places.api.net); see Places.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {
    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);
}
