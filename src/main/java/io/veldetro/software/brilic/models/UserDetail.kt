/*
 * Holds a user's full profile: Jackson builds it from JSON, skipping unknown keys, and Android
 * passes it between components as a Parcel. The constructor hands the shared fields to User and
 * keeps the detail fields here. writeToParcel writes the User fields and then the detail fields,
 * and CREATOR reads them back in exactly that order and with the same types, so any field added or
 * reordered must change in both places. A nullable nested object is preceded by a 1/0 presence
 * flag, and a list is preceded by its size.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import io.veldetro.software.brilic.utils.getCurrentAge
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
open class UserDetail(
        @JsonProperty("id") override var id: Int = 0,
        @JsonProperty("name") override var name: String = "",
        @JsonProperty("language") override var language: Language? = null,
        @JsonProperty("country") override var country: Country? = null,
        @JsonProperty("city") override var city: City? = null,
        @JsonProperty("is_online") override var isOnline: Boolean = false,
        @JsonProperty("avatar_thumbnail") override var avatarThumb: String? = "",
        @JsonProperty("is_liked") override var isLiked: Boolean = false,
        @JsonProperty("like_date") override var likeDate: Date? = null,
        @JsonProperty("gender") override var gender: String? = "male",
        @JsonProperty("last_online") override var lastOnlineDate: Date? = null,
        @JsonProperty("birthday") open var birthday: String? = null,
        @JsonProperty("gallery") open var gallery: ArrayList<Gallery> = arrayListOf(),
        @JsonProperty("about") open var about: String? = null,
        @JsonProperty("avatar") open var avatar: String? = null,
        @JsonProperty("spoken_languages") open var spokenLanguage: ArrayList<Language> = arrayListOf(),
        @JsonProperty("gifts") open var gifts: ArrayList<GiftData> = arrayListOf(),
        @JsonProperty("video_file") open var videoFile: String? = null,
        @JsonProperty("video_thumbnail") open val videoThumb: String? = null) :
        User(id, name, language, country, city, isOnline, avatarThumb, isLiked, likeDate, gender, lastOnlineDate) {

    // The age the screens show (String.getCurrentAge): the calendar years, less one while this
    // year's birthday is still ahead.
    fun getCurrentAge(): Int {
        // birthday must be set before this is called, because the !! throws NullPointerException
        // when it is null.
        return birthday!!.getCurrentAge().toInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        // The property is copied to a local so the null check holds for the write below, since an
        // overridable var cannot be smart-cast.
        val language = this.language
        if (language != null) {
            // The 1 marks the object as present; createFromParcel reads this int and builds a
            // Language only when it is nonzero.
            parcel.writeInt(1)
            language.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        val country = this.country
        if (country != null) {
            parcel.writeInt(1)
            country.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        val city = this.city
        if (city != null) {
            parcel.writeInt(1)
            city.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (isOnline) 1 else 0)
        parcel.writeString(avatarThumb)
        parcel.writeInt(if (isLiked) 1 else 0)
        // writeSerializable accepts a null Date, and readSerializable returns it, which is why the
        // reader casts to Date?.
        parcel.writeSerializable(likeDate)
        parcel.writeString(gender)
        parcel.writeSerializable(lastOnlineDate)

        // UserDetail
        parcel.writeString(birthday)
        // The size goes first so the reader knows how many items follow; an empty list writes only
        // 0.
        parcel.writeInt(gallery.size)
        // Each item writes its own fields with no class name or null flag, so the reader must call
        // Gallery.CREATOR directly, once per counted item.
        gallery.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeString(about)
        parcel.writeString(avatar)
        parcel.writeInt(spokenLanguage.size)
        spokenLanguage.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeInt(gifts.size)
        // Unlike gallery and spokenLanguage, gifts go through writeParcelable, which also records
        // the class, so the reader must use readParcelable with a class loader.
        gifts.forEach { parcel.writeParcelable(it, flags) }
        parcel.writeString(videoFile)
        parcel.writeString(videoThumb)
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserDetail> = object : Parcelable.Creator<UserDetail> {
            override fun createFromParcel(parcel: Parcel): UserDetail {
                val id = parcel.readInt()
                // name is a non-null String when written, so the !! only fails if the parcel is
                // out of step with writeToParcel.
                val name = parcel.readString()!!
                val language: Language? = if (parcel.readInt() != 0) Language.CREATOR.createFromParcel(parcel) else null
                val country: Country? = if (parcel.readInt() != 0) Country.CREATOR.createFromParcel(parcel) else null
                val city: City? = if (parcel.readInt() != 0) City.CREATOR.createFromParcel(parcel) else null
                val isOnline = parcel.readInt() != 0
                val avatarThumb = parcel.readString()
                val isLiked = parcel.readInt() != 0
                val likeDate = parcel.readSerializable() as Date?
                val gender = parcel.readString()
                val lastOnlineDate = parcel.readSerializable() as Date?

                // UserDetail
                val birthday = parcel.readString()
                val galleryCount = parcel.readInt()
                // The capacity is preset to the count and the loop counts down to zero; for
                // example, a count of 2 reads exactly two Gallery records.
                val gallery = ArrayList<Gallery>(galleryCount).apply {
                    var i = galleryCount
                    while (i != 0) {
                        add(Gallery.CREATOR.createFromParcel(parcel))
                        i--
                    }
                }
                val about = parcel.readString()
                val avatar = parcel.readString()
                val spokenLanguageCount = parcel.readInt()
                val spokenLanguage = ArrayList<Language>(spokenLanguageCount).apply {
                    var i = spokenLanguageCount
                    while (i != 0) {
                        add(Language.CREATOR.createFromParcel(parcel))
                        i--
                    }
                }
                val giftsCount = parcel.readInt()
                val gifts = ArrayList<GiftData>(giftsCount).apply {
                    var i = giftsCount
                    while (i != 0) {
                        // UserDetail's class loader resolves the class name that writeParcelable
                        // stored, and the !! throws if an entry comes back null.
                        add(parcel.readParcelable<GiftData>(UserDetail::class.java.classLoader)!!)
                        i--
                    }
                }
                val videoFile = parcel.readString()
                val videoThumb = parcel.readString()

                // The arguments are positional and must follow the constructor's order.
                return UserDetail(id, name, language, country, city, isOnline, avatarThumb, isLiked, likeDate, gender,
                        lastOnlineDate, birthday, gallery, about, avatar, spokenLanguage, gifts, videoFile, videoThumb)
            }

            // This lets Android create typed arrays of UserDetail when a parcel carries several of
            // them.
            override fun newArray(size: Int): Array<UserDetail?> {
                return arrayOfNulls(size)
            }
        }
    }

}
