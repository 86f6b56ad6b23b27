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
     * Only a non-zero marker int is written. The read side checks it and builds a new item with
     * default values, or returns null on zero.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<NotificationItem> {
        override fun createFromParcel(parcel: Parcel): NotificationItem? {
            return if (parcel.readInt() != 0) {
                NotificationItem()
            } else null
        }

        override fun newArray(size: Int): Array<NotificationItem?> {
            return arrayOfNulls(size)
        }
    }
}
