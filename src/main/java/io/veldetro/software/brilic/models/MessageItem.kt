package io.veldetro.software.brilic.models

import java.util.Date

class MessageItem(
    var message: ChatMessage? = null,
    var ticketMessage: TicketChatMessage? = null,
    val date: Date? = null, var isSent: Boolean = false,
    val type: Type
) {
    /**
     * Equality comes only from a non-null message or ticketMessage on the other item. Items with
     * both null are never equal, not even to themselves.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is MessageItem) {
            (other.message != null && other.message?.equals(message)!!) || (other.ticketMessage != null && other.ticketMessage?.equals(
                ticketMessage
            )!!)
        } else {
            false
        }
    }

    enum class Type {
        IN_MESSAGE,
        OUT_MESSAGE,
        GIFT_IN,
        GIFT_OUT,
        IN_IMAGE,
        OUT_IMAGE,
        DATE
    }

    /**
     * Built from the message and ticket message alone, as equals is, so equal items hash alike
     * whatever their date, sent flag or type.
     */
    override fun hashCode(): Int {
        var result = message?.hashCode() ?: 0
        result = 31 * result + (ticketMessage?.hashCode() ?: 0)
        return result
    }
}
