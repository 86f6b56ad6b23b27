/*
 * Holds a country id and common name from JSON, with unknown keys ignored, and parcels them as an
 * int followed by a string.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Country(
        @JsonProperty("id") val id: Int,
        @JsonProperty("common_name") val commonName: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(commonName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Country> = object : Parcelable.Creator<Country> {
            // Reads id and then commonName in writeToParcel's order; neither side carries field
            // tags, so any reordering must change both.
            override fun createFromParcel(source: Parcel): Country {
                return Country(source.readInt(),
                        source.readString())
            }

            override fun newArray(size: Int): Array<Country?> {
                return arrayOfNulls(size)
            }
        }
    }
}
