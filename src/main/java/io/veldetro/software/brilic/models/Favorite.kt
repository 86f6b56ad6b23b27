/*
 * Represents one like between two users, read from JSON and parceled with nested User objects and
 * a serialized Date. Ordering follows the date, while equality and hashing use only the id, so two
 * Favorites with the same id are equal even if their dates differ.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
data class Favorite(
    @param:JsonProperty("id") val id: Int,
    @param:JsonProperty("user") val user: User,
    @param:JsonProperty("liked_user") val likedUser: User,
    @param:JsonProperty("date") val date: Date
) : Parcelable, Comparable<Favorite> {

    /**
     * Earlier dates sort first.
     */
    override fun compareTo(other: Favorite): Int {
        return this.date.compareTo(other.date)
    }

    override fun equals(other: Any?): Boolean {
        if (other is Favorite) {
            return other.id == this.id
        }
        return false
    }

    /**
     * The id itself is the hash, consistent with equals.
     */
    override fun hashCode(): Int {
        return id
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.id)
        dest.writeParcelable(this.user, flags)
        dest.writeParcelable(this.likedUser, flags)
        // The Date goes through Java serialization, and the Creator casts it back.
        dest.writeSerializable(this.date)
    }

    class Creator : Parcelable.Creator<Favorite> {
        /**
         * Reads id, user, likedUser, date in write order; both Users load with this class's class
         * loader.
         */
        override fun createFromParcel(source: Parcel): Favorite = Favorite(
            source.readInt(),
            source.readParcelable<User>(Favorite::class.java.classLoader)!!,
            source.readParcelable<User>(Favorite::class.java.classLoader)!!,
            source.readSerializable() as Date
        )
        override fun newArray(size: Int): Array<Favorite?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Favorite> = Creator()
    }
}
