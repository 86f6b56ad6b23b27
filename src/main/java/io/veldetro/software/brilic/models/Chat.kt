/*
 * Models a chat between two users with created and updated times, read by Jackson with unknown
 * keys ignored and carried through Parcels. Identity rests on id alone: equals and hashCode both
 * use it, so copies whose updated times differ still count as one chat in sets and maps.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
open class Chat(
        @JsonProperty("id") val id: Int,
        @JsonProperty("first_user") val firstUser: User,
        @JsonProperty("second_user") val secondUser: User,
        @JsonProperty("created") val created: Date,
        @JsonProperty("updated") var updated: Date
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        return other is Chat && other.id == id
    }

    override fun hashCode(): Int {
        return id
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeParcelable(firstUser, flags)
        dest.writeParcelable(secondUser, flags)
        // Both dates go through Java serialization and come back by a cast at this same position.
        dest.writeSerializable(created)
        dest.writeSerializable(updated)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Chat> = object : Parcelable.Creator<Chat> {

            override fun createFromParcel(source: Parcel): Chat {
                // Reads id, first user, second user and then both dates, matching writeToParcel,
                // and both users share one class loader.
                return Chat(source.readInt(),
                        source.readParcelable<User>(Chat::class.java.classLoader),
                        source.readParcelable<User>(Chat::class.java.classLoader),
                        source.readSerializable() as Date,
                        source.readSerializable() as Date)
            }

            override fun newArray(size: Int): Array<Chat?> {
                return arrayOfNulls(size)
            }

        }
    }
}
