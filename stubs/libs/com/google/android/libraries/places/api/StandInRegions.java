// Stand-in data for Google Places (com.google.android.libraries.places): the small list of regions that
// the Places stand-in autocompletes over. The stand-in server resolves the same place ids to city and country.
package com.google.android.libraries.places.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class StandInRegions {
    public static final class Region {
        public final String placeId, city, country;
        public final int cityId, countryId;

        private Region(String placeId, String city, String country, int cityId, int countryId) {
            this.placeId = placeId;
            this.city = city;
            this.country = country;
            this.cityId = cityId;
            this.countryId = countryId;
        }
    }

    public static final List<Region> ALL;

    static {
        String[][] rows = {
            {"Berlin", "Germany"}, {"Hamburg", "Germany"}, {"Munich", "Germany"},
            {"Paris", "France"}, {"Lyon", "France"}, {"Marseille", "France"},
            {"Madrid", "Spain"}, {"Barcelona", "Spain"}, {"Valencia", "Spain"},
            {"Rome", "Italy"}, {"Milan", "Italy"}, {"Naples", "Italy"},
        };
        List<Region> all = new ArrayList<>();
        List<String> countries = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            if (!countries.contains(rows[i][1])) countries.add(rows[i][1]);
            all.add(new Region("region-" + rows[i][0].toLowerCase(Locale.ROOT), rows[i][0], rows[i][1],
                i + 1, countries.indexOf(rows[i][1]) + 1));
        }
        ALL = Collections.unmodifiableList(all);
    }

    private StandInRegions() {}

    /** The region with this place id, or null. */
    public static Region byPlaceId(String placeId) {
        for (Region r : ALL) if (r.placeId.equals(placeId)) return r;
        return null;
    }
}
