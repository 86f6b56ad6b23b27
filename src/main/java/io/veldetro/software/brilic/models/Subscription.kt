/*
 * Holds one subscription plan decoded by Jackson from JSON keys such as price_month and
 * google_sku, and lets it travel between Android components as a Parcelable. writeToParcel
 * flattens the eight fields in a fixed order, and Creator.createFromParcel reads them back in that
 * same order, so the two must change together. CREATOR is the static entry point the platform
 * looks up.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonProperty

class Subscription(
        @JsonProperty("id")
        val id: Int,
        @JsonProperty("title")
        val title: String,
        @JsonProperty("description")
        val description: String,
        @JsonProperty("price_month")
        val price: Double,
        @JsonProperty("period")
        val period: String,
        @JsonProperty("google_sku")
        val googleSku: String,
        @JsonProperty("apple_sku")
        val appleSku: String,
        @JsonProperty("is_subscribed")
        val isSubscribed: Boolean)
    : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeDouble(price)
        parcel.writeString(period)
        parcel.writeString(googleSku)
        parcel.writeString(appleSku)
        // The flag is written as 1 or 0, and any non-zero int read back means true.
        parcel.writeInt(if (isSubscribed) 1 else 0)
    }

    class Creator : Parcelable.Creator<Subscription> {

        override fun createFromParcel(`in`: Parcel): Subscription {
            return Subscription(`in`.readInt(),
                                `in`.readString()!!,
                                `in`.readString()!!,
                                `in`.readDouble(),
                                `in`.readString()!!,
                                `in`.readString()!!,
                                `in`.readString()!!,
                                `in`.readInt() != 0)
        }

        override fun newArray(size: Int): Array<Subscription?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Subscription> = Creator()
    }
}
