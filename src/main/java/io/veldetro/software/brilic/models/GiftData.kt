/*
 * Holds one gift a user received. Jackson parses it from JSON, and it can be passed between
 * Android components as a Parcelable. The parcel constructor reads id, sender, gift and creation
 * date in exactly the order writeToParcel writes them, so the two must change together.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
class GiftData(
    @JsonProperty("id") val id: Int,
    @JsonProperty("from_user") val user: User,
    @JsonProperty("gift") val gift: Gift,
    @JsonProperty("created") val created: Date
) : Parcelable {
    /**
     * If the parcel holds a null user or gift, the non-null assertions throw here rather than
     * build a partial object.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readParcelable(User::class.java.classLoader)!!,
        parcel.readParcelable(Gift::class.java.classLoader)!!,
        parcel.readSerializable() as Date
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeParcelable(user, flags)
        parcel.writeParcelable(gift, flags)
        // The date goes through Java serialization, and the constructor casts it back to Date.
        parcel.writeSerializable(created)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GiftData> {
        override fun createFromParcel(parcel: Parcel): GiftData {
            return GiftData(parcel)
        }

        override fun newArray(size: Int): Array<GiftData?> {
            return arrayOfNulls(size)
        }
    }
}
