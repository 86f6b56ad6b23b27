/*
 * Bundles the chat-list reply: an optional ticket list and a required chat list, each parcelled as
 * a count followed by that many entries. The reader rebuilds both lists in the order the writer
 * used.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty

open class ChatItems(
        @JsonProperty("tickets") val tickets: ArrayList<ChatItemTickets>?,
        @JsonProperty("chats") val chats: ArrayList<ChatItem>
) : Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {

        // When tickets exist the layout is 1, then the count, then each ticket. When tickets is
        // null only a 0 is written, so the reader gets back null rather than an empty list.
        tickets?.let {
            dest.writeInt(1)
            dest.writeInt(it.size)
            it.forEach { ticket ->
                dest.writeParcelable(ticket, flags)
            }
        } ?: dest.writeInt(0)
        dest.writeInt(chats.size)
        chats.forEach { chat ->
            dest.writeParcelable(chat, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatItems> = object : Parcelable.Creator<ChatItems> {
            override fun createFromParcel(source: Parcel): ChatItems {
                var chatItemTickets: ArrayList<ChatItemTickets>? = null

                if (source.readInt() != 0) {
                    var ticketCount = source.readInt()
                    chatItemTickets = ArrayList(ticketCount)
                    // Counts down to zero, so a stored count of 3 reads three tickets, and each
                    // readParcelable uses the stored class name to pick the creator.
                    while (ticketCount != 0) {
                        chatItemTickets.add(source.readParcelable<ChatItemTickets>(ChatItems::class.java.classLoader))
                        ticketCount--
                    }
                }
                var chatCount = source.readInt()
                val chats: ArrayList<ChatItem> = ArrayList(chatCount)
                while (chatCount != 0) {
                    // The class name stored with each chat selects ChatItem's creator.
                    chats.add(source.readParcelable<ChatItem>(ChatItems::class.java.classLoader))
                    chatCount--
                }
                return ChatItems(chatItemTickets, chats)
            }

            override fun newArray(size: Int): Array<ChatItems?> {
                return arrayOfNulls(size)
            }
        }
    }
}
