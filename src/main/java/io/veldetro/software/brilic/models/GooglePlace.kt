/*
 * Pairs a place id with its name and parcels both as strings. createFromParcel reads them back in
 * the same order, id first.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable

data class GooglePlace(
    val placeId: String,
    val name: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(placeId)
            writeString(name)
        }
    }

    companion object CREATOR : Parcelable.Creator<GooglePlace> {
        override fun createFromParcel(parcel: Parcel): GooglePlace {
            // The non-null assertions make a parcel holding a null string throw here instead of
            // building a place.
            return GooglePlace(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<GooglePlace?> {
            return arrayOfNulls(size)
        }
    }
}
