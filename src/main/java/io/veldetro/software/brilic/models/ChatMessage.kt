/*
 * Models one chat message with optional text, file, thumbnail, gift, chat id and client data, read
 * by Jackson with unknown keys ignored and passed through Parcels. Messages are equal, and hash,
 * by id alone. The isLocal flag is in neither format, so it is false after JSON parsing and after
 * a parcel round trip.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
class ChatMessage(@JsonProperty("id") val id: Int,
                  @JsonProperty("user") val user: User,
                  @JsonProperty("message_type") val messageType: String?,
                  @JsonProperty("message_text") val messageText: String?,
                  @JsonProperty("message_file") var messageFile: String?,
                  @JsonProperty("message_file_thumbnail") var messageFileThumb: String?,
                  @JsonProperty("message_gift") val messageGift: Gift?,
                  @JsonProperty("created") val created: Date,
                  @JsonProperty("chat_id") var chatId: Int?,
                  @JsonProperty("client_data") var clientData: Long?
) : Parcelable {

    @field:JsonIgnore
    var isLocal = false


    /**
     * Only id counts, so two messages with the same id match even if their text, file or other
     * fields differ.
     */
    override fun equals(other: Any?): Boolean {
        return (other is ChatMessage) && other.id == id
    }

    override fun hashCode(): Int {
        return id
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeParcelable(user, flags)
        dest.writeString(messageType)
        dest.writeString(messageText)
        dest.writeString(messageFile)
        dest.writeString(messageFileThumb)
        // The gift may be null; writeParcelable records that, and readParcelable then returns
        // null.
        dest.writeParcelable(messageGift, flags)
        dest.writeSerializable(created)
        // Nullable numbers use a presence flag. A chatId of 42 is written as 1 then 42, while null
        // is a lone 0. clientData follows as 1 and a long, or as 0.
        chatId?.let {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: dest.writeInt(0)

        clientData?.let {
            dest.writeInt(1)
            dest.writeLong(it)
        } ?: dest.writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatMessage> = object : Parcelable.Creator<ChatMessage> {
            // Reads in the exact write order, and each flag is read first to decide whether the
            // value after it is consumed.
            override fun createFromParcel(source: Parcel): ChatMessage {
                return ChatMessage(source.readInt(),
                        source.readParcelable<User>(ChatMessage::class.java.classLoader),
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        source.readParcelable<Gift>(ChatMessage::class.java.classLoader),
                        source.readSerializable() as Date,
                        if (source.readInt() != 0) source.readInt() else null,
                        if (source.readInt() != 0) source.readLong() else null)
            }

            override fun newArray(size: Int): Array<ChatMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
