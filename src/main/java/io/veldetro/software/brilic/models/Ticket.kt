/*
 * Wraps a ticket id decoded from JSON, ignoring any other keys, and parcels it as a single int
 * that Creator reads back.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class Ticket(@JsonProperty("id")
             val id: Int) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
    }

    class Creator : Parcelable.Creator<Ticket> {
        override fun createFromParcel(`in`: Parcel): Ticket {
            return Ticket(`in`.readInt())
        }

        override fun newArray(size: Int): Array<Ticket?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Ticket> = Creator()
    }
}
