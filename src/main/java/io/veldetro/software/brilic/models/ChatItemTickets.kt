/*
 * Models a support-ticket entry in the chat list: status, admin, source chat, unread count and an
 * optional last ticket message, read by Jackson with unknown keys ignored. It travels through
 * Parcels, where writeToParcel and CREATOR must agree field by field, including the flag that
 * marks whether a last message follows.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
open class ChatItemTickets(
        @JsonProperty("id") val id: Int,
        @JsonProperty("created") val created: Date,
        @JsonProperty("updated") val updated: Date,
        @JsonProperty("status") val status: String,
        @JsonProperty("admin") val admin: User,
        @JsonProperty("last_message") var lastMessage: TicketChatMessage?,
        @JsonProperty("from_chat") val fromChat: String,
        @JsonProperty("unread_messages") var unreadMessages: Int
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeSerializable(created)
        dest.writeSerializable(updated)
        dest.writeString(status)
        dest.writeParcelable(admin, flags)
        // A 1 or 0 flag comes before the optional message. When the message is present it is
        // written inline with flags 0 rather than through writeParcelable, so no class name is
        // stored.
        lastMessage?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)
        dest.writeString(fromChat)
        dest.writeInt(unreadMessages)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ChatItemTickets> = object : Parcelable.Creator<ChatItemTickets> {

            override fun createFromParcel(source: Parcel): ChatItemTickets {
                // Mirrors the write order. For the message, a nonzero flag means its body follows
                // and TicketChatMessage.CREATOR rebuilds it directly; otherwise the message is
                // null and nothing more is consumed for it.
                return ChatItemTickets(source.readInt(),
                        source.readSerializable() as Date,
                        source.readSerializable() as Date,
                        source.readString(),
                        source.readParcelable<User>(ChatItemTickets::class.java.classLoader),
                        if (source.readInt() != 0) TicketChatMessage.CREATOR.createFromParcel(source) else null,
                        source.readString(),
                        source.readInt())
            }

            override fun newArray(size: Int): Array<ChatItemTickets?> {
                return arrayOfNulls(size)
            }

        }
    }
}
