package io.veldetro.software.brilic.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.NotificationItem
import io.veldetro.software.brilic.utils.format
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Notification rows. The constructor only keeps the context, since the adapter is built before
 * the activity is created.
 */
class NotificationAdapter(val context: Context) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    private val items: MutableList<NotificationItem> = ArrayList()

    // The server's date format, the same one the API mapper uses.
    private val serverDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)

    fun refreshItems(items: ArrayList<NotificationItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_notification, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.titleLabel.text = item.title
        holder.messageLabel.text = item.message
        // created arrives as text; an unexpected format is shown as it came.
        holder.dateLabel.text = try {
            serverDateFormat.parse(item.created)?.format() ?: item.created
        } catch (e: ParseException) {
            item.created
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleLabel: TextView = itemView.findViewById(R.id.titleLabel)
        val messageLabel: TextView = itemView.findViewById(R.id.messageLabel)
        val dateLabel: TextView = itemView.findViewById(R.id.dateLabel)
    }
}
