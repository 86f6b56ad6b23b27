package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

/**
 * Chat list row: the chat plus its latest message, which is null when there is none, and its
 * unread count. Equality still compares id only. Parcels carry both after the chat's own fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ChatItem(
        @JsonProperty("id") id: Int,
        @JsonProperty("first_user") firstUser: User,
        @JsonProperty("second_user") secondUser: User,
        @JsonProperty("created") created: Date,
        @JsonProperty("updated") updated: Date,
        @JsonProperty("last_message") var lastMessage: ChatMessage?,
        @JsonProperty("unread_messages") var unreadMessages: Int
) : Chat(id, firstUser, secondUser, created, updated) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(lastMessage, flags)
        dest.writeInt(unreadMessages)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatItem> = object : Parcelable.Creator<ChatItem> {
            override fun createFromParcel(source: Parcel): ChatItem {
                val chat = Chat.CREATOR.createFromParcel(source)
                return ChatItem(chat.id, chat.firstUser, chat.secondUser, chat.created, chat.updated,
                        source.readParcelable<ChatMessage>(ChatItem::class.java.classLoader),
                        source.readInt())
            }

            override fun newArray(size: Int): Array<ChatItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
