/*
 * Models one chat message tied to a ticket, decoded from JSON with unknown keys ignored and passed
 * between components as a Parcelable. writeToParcel and Creator.createFromParcel share one field
 * order. Each nullable Int, Boolean, Ticket or Long is preceded by a 1 or 0 presence marker, while
 * strings and the Date rely on the Parcel's own null handling. Identity is by id alone, so equals
 * and hashCode ignore content and the local flag.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
class TicketChatMessage(@JsonProperty("id")
                        val id: Int,
                        @JsonProperty("user")
                        val user: User,
                        @JsonProperty("message_type")
                        val messageType: String? = "text",
                        @JsonProperty("message_text")
                        val messageText: String?,
                        @JsonProperty("created")
                        val created: Date?,
                        @JsonProperty("chat_id")
                        var chatId: Int?,
                        @JsonProperty("from_chat")
                        val fromChat: String?,
                        @JsonProperty("is_read")
                        val isRead: Boolean?,
                        @JsonProperty("ticket")
                        val ticket: Ticket?,
                        @JsonProperty("client_data")
                        var clientData: Long?) : Parcelable {

    /**
     * This client-side marker is kept out of JSON and is not written to the parcel, so a copy
     * rebuilt by Creator always has it false.
     */
    @JsonIgnore
    var isLocal = false

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeParcelable(user, flags)
        parcel.writeString(messageType)
        parcel.writeString(messageText)
        parcel.writeSerializable(created)
        // With the presence marker, chatId 42 writes 1 and then 42, while null writes only 0; the
        // reader checks the marker before reading a second int.
        if (chatId != null) {
            parcel.writeInt(1)
            parcel.writeInt(chatId!!)
        } else parcel.writeInt(0)
        parcel.writeString(fromChat)
        if (isRead != null) {
            parcel.writeInt(1)
            // Three states fit in two ints: true gives 1,1, false gives 1,0, and null gives a
            // single 0.
            parcel.writeInt(if (isRead) 1 else 0)
        } else parcel.writeInt(0)
        if (ticket != null) {
            parcel.writeInt(1)
            // The ticket is written inline without a class name, so the reader calls
            // Ticket.CREATOR directly instead of readParcelable.
            ticket.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
        if (clientData != null) {
            parcel.writeInt(1)
            parcel.writeLong(clientData!!)
        } else parcel.writeInt(0)
    }

    /**
     * Two messages with the same id are equal even when their text or read state differ.
     */
    override fun equals(other: Any?): Boolean {
        return (other is TicketChatMessage) && (other.id == id)
    }

    override fun hashCode(): Int {
        return id
    }

    class Creator : Parcelable.Creator<TicketChatMessage> {
        override fun createFromParcel(`in`: Parcel): TicketChatMessage {
            return TicketChatMessage(`in`.readInt(),
                                     `in`.readParcelable<User>(TicketChatMessage::class.java.classLoader)!!,
                                     `in`.readString(),
                                     `in`.readString(),
                                     `in`.readSerializable() as Date?,
                                     if (`in`.readInt() != 0) `in`.readInt() else null,
                                     `in`.readString(),
                                     if (`in`.readInt() != 0) `in`.readInt() != 0 else null,
                                     if (`in`.readInt() != 0) Ticket.CREATOR.createFromParcel(`in`) else null,
                                     if (`in`.readInt() != 0) `in`.readLong() else null)
        }

        override fun newArray(size: Int): Array<TicketChatMessage?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TicketChatMessage> = Creator()
    }
}
