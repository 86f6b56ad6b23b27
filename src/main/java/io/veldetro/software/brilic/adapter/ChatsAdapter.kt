package io.veldetro.software.brilic.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.ChatItem
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.timeAgo

/**
 * Chat list rows. Each row shows the other participant of the chat, the latest message, its time
 * and the unread count.
 */
class ChatsAdapter(val context: FragmentActivity) : RecyclerView.Adapter<ChatsAdapter.ViewHolder>() {

    private val items: MutableList<ChatItem> = ArrayList()
    private var onChatClickListener: OnChatClickListener? = null

    fun setOnChatClickListener(onChatClickListener: OnChatClickListener) {
        this.onChatClickListener = onChatClickListener
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends only chats not already listed (ChatItem equality is the id), so a page fetched twice
     * adds nothing.
     */
    fun addItems(items: List<ChatItem>) {
        val firstNew = this.items.size
        items.forEach {
            if (!this.items.contains(it)) this.items.add(it)
        }
        notifyItemRangeInserted(firstNew, this.items.size - firstNew)
    }

    /**
     * The position may be NO_POSITION when the row was unbound meanwhile; then nothing is removed.
     */
    fun removeChat(position: Int) {
        if (position !in items.indices) return
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Sum of the unread messages over all listed chats.
     */
    fun unreadMessagesCount(): Int = items.sumOf { it.unreadMessages }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_chat, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.item = item
        // The row shows whichever participant is not the signed-in user
        val user = if (item.firstUser.id == BrilicApplication.user.id) item.secondUser else item.firstUser
        holder.name.text = user.name
        holder.onlineIndicator.isSelected = user.isOnline

        loadAvatar(context, user, holder.avatar)

        // A gift message has no text, so the gift's title stands in for it.
        val lastMessage = item.lastMessage
        holder.lastMessage.text = lastMessage?.messageText ?: lastMessage?.messageGift?.title ?: ""
        holder.dateLabel.text = (lastMessage?.created ?: item.updated).timeAgo()

        showUnreadCount(holder.unreadCount, item.unreadMessages)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: ChatItem
        val avatar: CircleImageView = itemView.findViewById(R.id.userAvatar)
        val onlineIndicator: View = itemView.findViewById(R.id.onlineIndicator)
        val name: TextView = itemView.findViewById(R.id.userName)
        val lastMessage: TextView = itemView.findViewById(R.id.lastMessage)
        val dateLabel: TextView = itemView.findViewById(R.id.dateLabel)
        val unreadCount: TextView = itemView.findViewById(R.id.unreadCount)

        init {
            itemView.setOnClickListener { onChatClickListener?.onChatSelected(item) }
        }
    }

    interface OnChatClickListener {
        fun onChatSelected(chatResponse: ChatItem)
    }
}

/** A row's unread badge: the count, hidden when there is nothing unread. */
internal fun showUnreadCount(badge: TextView, count: Int) {
    if (count > 0) {
        badge.text = count.toString()
        badge.visibility = View.VISIBLE
    } else {
        badge.visibility = View.GONE
    }
}
