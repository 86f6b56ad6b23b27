/*
 * Holds a search filter: what the user is interested in, minimum and maximum age, and an optional
 * city and country. It is read from JSON and passed between components as a Parcelable.
 * writeToParcel and createFromParcel must stay in step. The three plain fields come first, then
 * each optional place as a presence int followed by that place's own data.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class SearchPreference(
    @JsonProperty("interested_in") val interestedIn: String,
    @JsonProperty("min_age") val minAge: Int,
    @JsonProperty("max_age") val maxAge: Int,
    @JsonProperty("from_city") val fromCity: City?,
    @JsonProperty("from_country") val fromCountry: Country?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(interestedIn)
        parcel.writeInt(minAge)
        parcel.writeInt(maxAge)
        // A 1 tells the reader that city data follows, while a null city writes only 0. Either way
        // the country marker comes next.
        fromCity?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)

        fromCountry?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<SearchPreference> {
        override fun createFromParcel(parcel: Parcel): SearchPreference {
            return SearchPreference(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                if (parcel.readInt() != 0) {
                    // Uses City's own creator, so the read layout matches what City.writeToParcel
                    // wrote.
                    City.CREATOR.createFromParcel(parcel)
                } else {
                    null
                },
                if (parcel.readInt() != 0) {
                    Country.CREATOR.createFromParcel(parcel)
                } else {
                    null
                }
            )
        }

        override fun newArray(size: Int): Array<SearchPreference?> {
            return arrayOfNulls(size)
        }
    }
}
