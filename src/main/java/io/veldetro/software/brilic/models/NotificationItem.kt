package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class NotificationItem : Parcelable {
    @JsonProperty("id")
    var id = 0
    @JsonProperty("title")
    var title = ""

    @JsonProperty("message")
    var message = ""

    @JsonProperty("created")
    var created = ""

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A non-zero marker int, then the fields in declaration order. The read side checks the marker
     * and reads them back in the same order, or returns null on zero.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(message)
        parcel.writeString(created)
    }

    companion object CREATOR : Parcelable.Creator<NotificationItem> {
        override fun createFromParcel(parcel: Parcel): NotificationItem? {
            return if (parcel.readInt() != 0) {
                NotificationItem().apply {
                    id = parcel.readInt()
                    title = parcel.readString()!!
                    message = parcel.readString()!!
                    created = parcel.readString()!!
                }
            } else null
        }

        override fun newArray(size: Int): Array<NotificationItem?> {
            return arrayOfNulls(size)
        }
    }
}
