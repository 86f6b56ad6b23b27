/*
 * Lists support tickets in rows. refreshItems replaces the list and redraws every row. Each bind
 * fills the row's labels and stores the ticket on the holder. The click listener is set once, when
 * the holder is created, and reads that stored ticket when tapped, so it always reports the ticket
 * currently bound to the row. The unread badge uses the same showUnreadCount as the chat list.
 */
package io.veldetro.software.brilic.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.ChatItemTickets
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.timeAgo

/**
 * Support ticket rows: the admin handling the ticket, the latest message, the ticket status, the
 * time of the latest activity and the unread count.
 */
class TicketAdapter(val context: Activity) : RecyclerView.Adapter<TicketAdapter.ViewHolder>() {

    private val items: MutableList<ChatItemTickets> = ArrayList()
    /**
     * Optional: until one is set, tapping a row does nothing.
     */
    private var onChatTicketClickListener: OnChatTicketClickListener? = null

    fun setOnChatTicketClickListener(onChatTicketClickListener: OnChatTicketClickListener) {
        this.onChatTicketClickListener = onChatTicketClickListener
    }

    fun refreshItems(items: List<ChatItemTickets>) {
        this.items.clear()
        // addAll copies the elements into the adapter's own list, so later changes to the caller's
        // list do not affect the rows.
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_ticket, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // This has to be set on every bind because holders are recycled. Otherwise a tap would
        // report the ticket the row showed before.
        holder.item = item
        holder.adminName.text = item.admin.name
        // A ticket with no message yet shows an empty line.
        holder.lastMessage.text = item.lastMessage?.messageText ?: ""
        // The status is a server word ("open", ...), shown through its translation key.
        holder.statusLabel.text = item.status.localize()
        // With no message, the time shown is the ticket's last update.
        holder.dateLabel.text = (item.lastMessage?.created ?: item.updated).timeAgo()

        // A count of 3 shows "3" and makes the badge visible. A count of 0 or less hides the
        // badge, and the row gives up its space.
        showUnreadCount(holder.unreadCount, item.unreadMessages)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: ChatItemTickets
        val adminName: TextView = itemView.findViewById(R.id.adminName)
        val lastMessage: TextView = itemView.findViewById(R.id.lastMessage)
        val statusLabel: TextView = itemView.findViewById(R.id.statusLabel)
        val dateLabel: TextView = itemView.findViewById(R.id.dateLabel)
        val unreadCount: TextView = itemView.findViewById(R.id.unreadCount)

        init {
            itemView.setOnClickListener { onChatTicketClickListener?.onChatTicketSelected(item) }
        }
    }

    interface OnChatTicketClickListener {
        fun onChatTicketSelected(chatResponse: ChatItemTickets)
    }
}
