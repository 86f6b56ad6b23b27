/*
 * Holds a user's full profile as read from JSON by Jackson: the fields shared with UserDetail are
 * passed up to its constructor, and account fields such as email, search preference, subscription
 * flags, balance and login type are added on top. The class can also be carried in an Android
 * Parcel. writeToParcel writes every field in a fixed order, and the private constructor, reached
 * through CREATOR, reads them back in that same order. A nullable nested object is preceded by a 1
 * or 0 presence flag, and a list is preceded by its size. Any field added or moved must change
 * both sides at the same position, or every later read is misaligned.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

/**
 * ignoreUnknown makes Jackson skip JSON keys with no matching property instead of failing
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class FullUserDetail (
        @JsonProperty("id")
        override var id: Int = 0,
        @JsonProperty("name")
        override var name: String = "",
        @JsonProperty("language")
        override var language: Language? = null,
        @JsonProperty("country")
        override var country: Country? = null,
        @JsonProperty("city")
        override var city: City? = null,
        @JsonProperty("is_online")
        override var isOnline: Boolean = false,
        @JsonProperty("avatar_thumbnail")
        override var avatarThumb: String? = "",
        @JsonProperty("is_liked")
        override var isLiked: Boolean = false,
        @JsonProperty("like_date")
        override var likeDate: Date? = null,
        @JsonProperty("gender")
        override var gender: String? = "male",
        @JsonProperty("last_online")
        override var lastOnlineDate: Date? = null,
        @JsonProperty("birthday")
        override var birthday: String? = null,
        @JsonProperty("gallery")
        override var gallery:ArrayList<Gallery> = ArrayList(),
        @JsonProperty("about")
        override var about: String? = null,
        @JsonProperty("avatar")
        override var avatar: String? = null,
        @JsonProperty("spoken_languages")
        override var spokenLanguage: ArrayList<Language> = ArrayList(),
        @JsonProperty("gifts")
        override var gifts: ArrayList<GiftData> = ArrayList(),
        @JsonProperty("video_file")
        override var videoFile: String? = null,
        @JsonProperty("video_thumbnail")
        override val videoThumb: String? = null,
        @JsonProperty("email")
        var email: String = "",
        @JsonProperty("search_preference")
        var searchPreference: SearchPreference? = null,
        @JsonProperty("is_hidden")
        var isHidden: Boolean = false,
        @JsonProperty("is_subscribed")
        var isSubscribed:Boolean = false,
        @JsonProperty("did_take_free_trial")
        var didTakeFreeTrial:Boolean = false,
        @JsonProperty("is_top_user")
        var isTopUser: Boolean = false,
        @JsonProperty("balance")
        var balance: Int = 0,
        @JsonProperty("want_to_find")
        var wantToFind: String = "both",
        @JsonProperty("unread_messages")
        var unreadMessages: Boolean = false,
        @JsonProperty("login_type")
        var loginType: String ="manual"
): UserDetail(id, name, language, country, city, isOnline, avatarThumb, isLiked, likeDate,
              gender, lastOnlineDate, birthday, gallery, about, avatar,spokenLanguage, gifts, videoFile, videoThumb), Parcelable {

    // Reads in the exact order writeToParcel writes. The `!!` reads on name, email, wantToFind and
    // loginType rely on those properties being non-null, so a null string is never written for
    // them.
    private constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            if(parcel.readInt() != 0) Language.createFromParcel(parcel) else null,
            if(parcel.readInt() != 0) Country.CREATOR.createFromParcel(parcel) else null,
            if(parcel.readInt() != 0) City.CREATOR.createFromParcel(parcel) else null,
            parcel.readInt() != 0,
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readSerializable() as Date?,
            parcel.readString(),
            parcel.readSerializable() as Date?,
            parcel.readString(),
            arrayListOf<Gallery>().apply{
                // The size written before the list sets how many Gallery records follow, each
                // stored inline. A size of 0 leaves the list empty.
                repeat(parcel.readInt()) {
                    add(Gallery.createFromParcel(parcel))
                }
            },
            parcel.readString(),
            parcel.readString(),
            arrayListOf<Language>().apply {
                // Each Language is read inline with no class header, matching the direct
                // writeToParcel calls used when writing.
                repeat(parcel.readInt()) {
                    add(Language.createFromParcel(parcel))
                }
            },
            arrayListOf<GiftData>().apply {
                repeat(parcel.readInt()) {
                    // Unlike Gallery and Language, each GiftData is read with readParcelable,
                    // which needs the class name written by writeParcelable and a class loader to
                    // resolve it.
                    add(parcel.readParcelable<GiftData>(FullUserDetail::class.java.classLoader))
                }
            },
            parcel.readString(),
            parcel.readString(),
            parcel.readString()!!,
            if(parcel.readInt() != 0) SearchPreference.createFromParcel(parcel) else null,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readInt() != 0,
            parcel.readString()!!
    )

    // 0 because no file descriptors are written.
    override fun describeContents() =  0

    // The order of writes here is the format that the private constructor depends on.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        // Flag 1 is followed by the object's own fields. Flag 0 stands alone, so the reader skips
        // straight to the next field.
        if(language != null) {
            dest.writeInt(1)
            language?.writeToParcel(dest, 0)
        } else dest.writeInt(0)

        if(country != null) {
            dest.writeInt(1)
            country?.writeToParcel(dest, 0)
        } else dest.writeInt(0)

        if(city != null) {
            dest.writeInt(1)
            city?.writeToParcel(dest, 0)
        } else dest.writeInt(0)

        // Booleans travel as ints. The reader treats any non-zero value as true.
        dest.writeInt(if(isOnline) 1 else 0)
        dest.writeString(avatarThumb)
        dest.writeInt(if(isLiked) 1 else 0)
        // writeSerializable stores a Date as a serialized object, and a null date round-trips as
        // null through readSerializable.
        dest.writeSerializable(likeDate)
        dest.writeString(gender)
        dest.writeSerializable(lastOnlineDate)
        dest.writeString(birthday)
        // Writes the size first so the reader knows how many items to read. For example, a size of
        // 3 is followed by three id/image pairs.
        dest.writeInt(gallery.size)
        gallery.forEach {
            it.writeToParcel(dest,0)
        }
        dest.writeString(about)
        dest.writeString(avatar)
        dest.writeInt(spokenLanguage.size)
        spokenLanguage.forEach {
            it.writeToParcel(dest, 0)
        }
        dest.writeInt(gifts.size)
        gifts.forEach{
            // writeParcelable writes the class name ahead of the data and passes this call's flags
            // through. The other nested writes use 0.
            dest.writeParcelable(it, flags)
        }
        dest.writeString(videoFile)
        dest.writeString(videoThumb)
        dest.writeString(email)
        // Uses the same presence-flag scheme as language, country and city.
        if(searchPreference != null) {
            dest.writeInt(1)
            searchPreference?.writeToParcel(dest, 0)
        } else dest.writeInt(0)
        dest.writeInt(if(isHidden) 1 else 0)
        dest.writeInt(if(isSubscribed) 1 else 0)
        dest.writeInt(if(didTakeFreeTrial) 1 else 0)
        dest.writeInt(if(isTopUser) 1 else 0)
        dest.writeInt(balance)
        dest.writeString(wantToFind)
        dest.writeInt(if(unreadMessages) 1 else 0)
        dest.writeString(loginType)

    }

    // Naming the companion CREATOR exposes it as the static CREATOR field that the Parcelable
    // framework looks up.
    companion object CREATOR : Parcelable.Creator<FullUserDetail> {
        override fun createFromParcel(parcel: Parcel): FullUserDetail {
            return FullUserDetail(parcel)
        }

        /**
         * Returns an array of nulls that the framework fills in when unparcelling arrays.
         */
        override fun newArray(size: Int): Array<FullUserDetail?> {
            return arrayOfNulls(size)
        }
    }
}
