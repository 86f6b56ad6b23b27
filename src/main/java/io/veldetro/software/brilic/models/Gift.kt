/*
 * Represents a purchasable gift with id, image URL, title, price and optional gender, filled by
 * Jackson from JSON. The same five fields are written to a Parcel and read back in the same order
 * through CREATOR.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class Gift (@JsonProperty("id") val id: Int,
            @JsonProperty("image") var imageUrl: String,
            @JsonProperty("title") val title: String,
            @JsonProperty("price") val price: Double,
            @JsonProperty("gender") val gender: String?): Parcelable {
    /**
     * The constructor is public, unlike the parcel constructors of the other models. Image and
     * title are read with `!!` because they are non-null properties, so writeToParcel never writes
     * null for them.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readString()
    ) {
    }

    /**
     * The write order must match the constructor's read order. Price travels as a double, and
     * gender may be null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(imageUrl)
        parcel.writeString(title)
        parcel.writeDouble(price)
        parcel.writeString(gender)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Gift> {
        override fun createFromParcel(parcel: Parcel): Gift {
            return Gift(parcel)
        }

        override fun newArray(size: Int): Array<Gift?> {
            return arrayOfNulls(size)
        }
    }

}
