/*
 * Describes one language sent by the server, with a selected flag that stays mutable after
 * parsing. Unknown JSON keys are ignored, and the object can travel between Android components as
 * a Parcelable.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Language(
    @JsonProperty("id") val id: Int,
    @JsonProperty("iso") val iso: String,
    @JsonProperty("name") val name: String,
    @JsonProperty("native_name") val nativeName: String,
    @JsonProperty("is_selected") var isSelected: Boolean
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(id)
            writeString(iso)
            writeString(name)
            writeString(nativeName)
            // The flag is written as an int, 1 for true and 0 for false. createFromParcel turns
            // any non-zero value back into true.
            writeInt(if (isSelected) 1 else 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Language> {
        override fun createFromParcel(parcel: Parcel): Language {
            // Reads in write order: id, iso, name, native name, then the flag. The three strings
            // share a type, so reordering either side would mix them up without any error.
            return Language(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!, parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Language?> {
            return arrayOfNulls(size)
        }
    }
}
