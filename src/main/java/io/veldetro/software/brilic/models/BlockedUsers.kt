/*
 * Describes a blocked-user entry made of an id, the blocked User and a created string. Jackson
 * binds it to JSON keys, and it moves between Android components as a Parcelable.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty

open class BlockedUsers(
        @JsonProperty("id") val id: Int,
        @JsonProperty("user") val user: User,
        @JsonProperty("created") val created: String) : Parcelable {

    override fun describeContents(): Int {

        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {

        // Fields go out as id, user, created with no tags, and CREATOR reads them back in exactly
        // this order.
        dest.writeInt(this.id)
        dest.writeParcelable(this.user, flags)
        dest.writeString(this.created)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BlockedUsers> = object : Parcelable.Creator<BlockedUsers> {


            // The user's creator is found through this class's loader, using the class name that
            // writeParcelable stored.
            override fun createFromParcel(source: Parcel): BlockedUsers =
                    BlockedUsers(
                            source.readInt(),
                            source.readParcelable<User>(BlockedUsers::class.java.classLoader),
                            source.readString()
                    )

            override fun newArray(size: Int): Array<BlockedUsers?> {

                return arrayOfNulls(size)
            }
        }
    }
}
