// Stand-in for Google Places SDK 2.x TypeFilter (com.google.android.libraries.places.api.model); the stand-in
// regions are all cities or countries, so REGIONS matches every one.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    REGIONS
}
