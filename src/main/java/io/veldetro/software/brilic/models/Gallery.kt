/*
 * Represents one gallery entry whose id and image come from JSON. It also has client-side fields
 * that Jackson ignores: a video path, an IMAGE/VIDEO type and a placeholder drawable. Only id and
 * image are written to a Parcel, so those client-side fields return to their defaults after
 * unparcelling.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import io.veldetro.software.brilic.R

@JsonIgnoreProperties(ignoreUnknown = true)
class Gallery(
    @JsonProperty("id")
    val id: Int,
    @JsonProperty("image")
    val image: String?
) : Parcelable {

    @JsonIgnore
    var videoPath: String? = null

    @JsonIgnore
    var type: Type = Type.IMAGE

    /**
     * Defaults to a drawable resource id. Like videoPath and type, it is not parceled.
     */
    @JsonIgnore
    var imagePlaceHolder = R.drawable.ic_men_placeholder

    private constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()
    )

    /**
     * Equality uses id alone, so two entries with the same id but different images are equal, and
     * list lookups and removals match by id.
     */
    override fun equals(other: Any?): Boolean {
        return other is Gallery && other.id == id
    }

    /**
     * Returning id keeps hashCode consistent with the id-only equals.
     */
    override fun hashCode(): Int {
        return id
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(image)
    }

    override fun describeContents(): Int {
        return 0
    }

    enum class Type {
        IMAGE, VIDEO
    }

    companion object CREATOR : Parcelable.Creator<Gallery> {
        override fun createFromParcel(parcel: Parcel): Gallery {
            return Gallery(parcel)
        }

        override fun newArray(size: Int): Array<Gallery?> {
            return arrayOfNulls(size)
        }
    }
}
