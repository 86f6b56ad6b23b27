/*
 * Holds a city id and name from JSON, with unknown keys ignored, and parcels them as an int
 * followed by a string.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class City(
        @JsonProperty("id") val id: Int,
        @JsonProperty("name") val name: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<City> = object : Parcelable.Creator<City> {
            // Reads the id and then the name, the same order writeToParcel writes them, so
            // reordering one side would misread the parcel.
            override fun createFromParcel(source: Parcel): City {
                return City(
                        source.readInt(),
                        source.readString())
            }

            override fun newArray(size: Int): Array<City?> {
                return arrayOfNulls(size)
            }
        }
    }
}
