// Stand-in for Google Places SDK 2.x FindAutocompletePredictionsResponse (com.google.android.libraries.places.api.net).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.Collections;
import java.util.List;

public final class FindAutocompletePredictionsResponse {
    private final List<AutocompletePrediction> predictions;

    private FindAutocompletePredictionsResponse(List<AutocompletePrediction> predictions) {
        this.predictions = predictions;
    }

    public static FindAutocompletePredictionsResponse newInstance(List<AutocompletePrediction> predictions) {
        return new FindAutocompletePredictionsResponse(Collections.unmodifiableList(predictions));
    }

    public List<AutocompletePrediction> getAutocompletePredictions() {
        return predictions;
    }
}
