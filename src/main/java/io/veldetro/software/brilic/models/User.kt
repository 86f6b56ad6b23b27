/*
 * Describes a user profile decoded from JSON with unknown keys ignored and parcelled so it can be
 * nested inside TicketChatMessage or passed on its own. Every constructor parameter has a default,
 * and the class and its properties are open and mutable. writeToParcel and
 * Creator.createFromParcel walk the eleven fields in one order. Each nested language, country and
 * city is marked with 1 or 0 before its inline body.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
open class User(@JsonProperty("id")
                open var id: Int = 0,
                @JsonProperty("name")
                open var name: String = "",
                @JsonProperty("language")
                open var language: Language? = null,
                @JsonProperty("country")
                open var country: Country? = null,
                @JsonProperty("city")
                open var city: City? = null,
                @JsonProperty("is_online")
                open var isOnline: Boolean = false,
                @JsonProperty("avatar_thumbnail")
                open var avatarThumb: String? = "",
                @JsonProperty("is_liked")
                open var isLiked: Boolean = false,
                @JsonProperty("like_date")
                open val likeDate: Date? = null,
                @JsonProperty("gender")
                open var gender: String? = "male",
                @JsonProperty("last_online")
                open var lastOnlineDate: Date? = null) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        // Nested objects are written inline by their own writeToParcel rather than via
        // writeParcelable, so no class name is stored, and the reader must call the matching
        // CREATOR after it sees a 1.
        if (language != null) {
            parcel.writeInt(1)
            language!!.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
        if (country != null) {
            parcel.writeInt(1)
            country!!.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
        if (city != null) {
            parcel.writeInt(1)
            city!!.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
        parcel.writeInt(if (isOnline) 1 else 0)
        parcel.writeString(avatarThumb)
        parcel.writeInt(if (isLiked) 1 else 0)
        // Dates go through Java serialization, and a null date written here is read back as null
        // through the cast to Date?.
        parcel.writeSerializable(likeDate)
        parcel.writeString(gender)
        parcel.writeSerializable(lastOnlineDate)
    }

    class Creator : Parcelable.Creator<User> {
        override fun createFromParcel(`in`: Parcel): User {
            // Arguments are evaluated left to right, so each read consumes the parcel in exactly
            // the order writeToParcel produced; reordering any argument shifts every later value.
            return User(`in`.readInt(),
                        `in`.readString()!!,
                        if (`in`.readInt() != 0) Language.CREATOR.createFromParcel(`in`) else null,
                        if (`in`.readInt() != 0) Country.CREATOR.createFromParcel(`in`) else null,
                        if (`in`.readInt() != 0) City.CREATOR.createFromParcel(`in`) else null,
                        `in`.readInt() != 0,
                        `in`.readString(),
                        `in`.readInt() != 0,
                        `in`.readSerializable() as Date?,
                        `in`.readString(),
                        `in`.readSerializable() as Date?)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<User> = Creator()
    }

}
