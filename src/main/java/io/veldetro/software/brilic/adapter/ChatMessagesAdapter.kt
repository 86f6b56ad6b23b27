/*
 * Feeds a RecyclerView of chat rows built from MessageItem entries, each holding a chat message, a
 * ticket message or a day header. Callers fill the shared items list through refreshList, addItems
 * or addItem. getItemViewType maps each item's type to a layout code, onCreateViewHolder inflates
 * the matching holder, and onBindViewHolder fills it, loading server or local images with Picasso.
 * Outgoing rows offer a long-press delete that calls deleteMessage and drops the row, and image
 * rows pass taps to the delegate. Network and bitmap work run on RxJava's io scheduler, and their
 * results are handled on the main thread.
 */
package io.veldetro.software.brilic.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.vanniktech.emoji.EmojiTextView
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.ChatMessage
import io.veldetro.software.brilic.models.Gallery
import io.veldetro.software.brilic.models.MessageItem
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.getBitmap
import io.veldetro.software.brilic.utils.localize
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The context serves Picasso loads, string resources, toasts and confirmation dialogs for every
 * row.
 */
class ChatMessagesAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shared by the adapter and its holders, which read it by adapterPosition, so each change to
     * it is followed by the matching notify call.
     */
    val items = mutableListOf<MessageItem>()

    /**
     * Receives taps on image rows; while it is null those taps do nothing.
     */
    var delegate: MessagesDelegate? = null

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Uses the device locale: day, short month name and four-digit year for headers, and a 24-hour
     * clock such as 14:05 for message times.
     */
    private val userDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Replaces every row and redraws the whole list, since no finer change information is
     * available.
     */
    fun refreshList(items: List<MessageItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Appends at the end without adding day headers; firstPos is read before addAll, so 10
     * existing rows plus 3 new ones report an insert of 3 starting at 10.
     */
    fun addItems(items: List<MessageItem>) {
        val firstPos = this.items.size
        this.items.addAll(items)
        notifyItemRangeInserted(firstPos, items.size)
    }

    /**
     * Puts one message at index 0 and adds a header for its day if none exists yet. Needs either a
     * message or a ticketMessage with a non-null created time, or the !! calls throw.
     */
    fun addItem(item: MessageItem) {
        val dates = items.filter { it.type == MessageItem.Type.DATE }
        val messageDate: Date
        if(null != item.message) {
            messageDate = item.message!!.created
        } else {
            messageDate = item.ticketMessage!!.created!!
        }

        // Truncates to midnight in the default time zone, so 14:35:12.500 becomes 00:00:00.000 of
        // the same day and every message of that day maps to one header value.
        val calendar = Calendar.getInstance()
        calendar.time = messageDate
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // Headers are matched by exact Date equality, which works because this method only ever
        // stores midnight values.
        if (dates.none { it.date == calendar.time }) {  // If not containing
            val dateItem = MessageItem(date = calendar.time, type = MessageItem.Type.DATE)
            // The header goes in at 0 first, and the message inserted at 0 below pushes it to 1,
            // so the header sits right after the message in index order.
            items.add(0, dateItem)
            notifyItemInserted(items.indexOf(dateItem))
        }

        // Items that are already present by MessageItem equality are not added again, although a
        // new header may already have been inserted above.
        if (!items.contains(item)){
            items.add(0, item)
            notifyItemInserted(items.indexOf(item))
        }
    }

    /**
     * The when covers every enum value, so it needs no else, and a new type fails to compile until
     * it is mapped here.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item.type) {
            MessageItem.Type.IN_MESSAGE -> TEXT_ITEM_IN
            MessageItem.Type.OUT_MESSAGE -> TEXT_ITEM_OUT
            MessageItem.Type.IN_IMAGE -> IMAGE_ITEM_IN
            MessageItem.Type.OUT_IMAGE -> IMAGE_ITEM_OUT
            MessageItem.Type.GIFT_IN -> GIFT_ITEM_IN
            MessageItem.Type.GIFT_OUT -> GIFT_ITEM_OUT
            MessageItem.Type.DATE -> DATE_ITEM
        }
    }

    /**
     * The codes only travel from getItemViewType to onCreateViewHolder, so they just need to be
     * distinct.
     */
    companion object {
        private const val TEXT_ITEM_IN = 0
        private const val TEXT_ITEM_OUT = 1
        private const val IMAGE_ITEM_IN = 2
        private const val IMAGE_ITEM_OUT = 3
        private const val DATE_ITEM = 4
        private const val GIFT_ITEM_IN = 5
        private const val GIFT_ITEM_OUT = 6
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TEXT_ITEM_IN -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_message_text_incoming, parent, false)
                IncommingViewHolder(view)
            }
            IMAGE_ITEM_IN -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_message_image_incoming, parent, false)
                IncommingImageHolder(view)
            }
            IMAGE_ITEM_OUT -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_message_image_outgoing, parent, false)
                OutgoingImageHolder(view)
            }
            DATE_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_messages_date, parent, false)
                DateViewHolder(view)
            }
            GIFT_ITEM_IN  -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_message_gift_incomming, parent, false)
                IncommingGiftHolder(view)
            }
            GIFT_ITEM_OUT  -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_message_gift_outgoing, parent, false)
                OutgoingGiftHolder(view)
            }
            TEXT_ITEM_OUT -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_message_text_outgoing, parent, false)
                OutgoingViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_message_text_outgoing, parent, false)
                OutgoingViewHolder(view)
            }
        }
    }

    override fun getItemCount() = items.size

    /**
     * The Disposables returned by subscribe are not kept, which is what the CheckResult
     * suppression covers.
     */
    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Rows that carry a chat message are bound from it. All other rows read ticketMessage or
        // date, which must then be non-null.
        if (item.message != null) {
            val message = item.message!!
            when (holder) {
                is IncommingViewHolder -> {
                    holder.messageLabel.text = message.messageText
                    holder.timeLabel.text = timeFormat.format(message.created)
                }
                is OutgoingViewHolder -> {
                    holder.messageLabel.text = message.messageText
                    holder.timeLabel.text = timeFormat.format(message.created)
                }
                is IncommingImageHolder -> {
                    // Strips a leading "/media/" and writes the result back into the message, so
                    // later binds skip this step; "/media/t/a.jpg" becomes "t/a.jpg" and loads
                    // from server_url plus "media/t/a.jpg".
                    if(message.messageFileThumb!!.startsWith("/media/")){
                        message.messageFileThumb = message.messageFileThumb!!.replaceFirst("/media/", "")
                    }
                val imageUrl = context.getString(R.string.server_url) + "media/${message.messageFileThumb!!}"
                // replace removes every "/media/" occurrence, not just the first, and the result
                // is the URL that a tap passes to the delegate.
                holder.imageUrl = message.messageFile!!.replace("/media/", "")
                Picasso.with(context).load(imageUrl).into(holder.imageView)
                holder.timeLabel.text = timeFormat.format(message.created)
                }
                is OutgoingImageHolder -> {
                    var imageUrl = ""
                    // Remote thumbnails follow the same path rule as incoming ones, with the
                    // placeholder shown while loading and on error.
                    if (!message.isLocal) {
                        if(message.messageFileThumb!!.startsWith("/media/")){
                            message.messageFileThumb = message.messageFileThumb!!.replaceFirst("/media/", "")
                        }
                        imageUrl = context.getString(R.string.server_url) + "media/${message.messageFileThumb!!}"
                        holder.imageUrl = message.messageFile!!.replace("/media/", "")
                        Picasso.with(context)
                                .load(imageUrl)
                                .placeholder(R.drawable.ic_men_placeholder)
                                .error(R.drawable.ic_men_placeholder)
                                .into(holder.imageView)

                        // The bitmap is fetched on the io scheduler and the view is reloaded on
                        // the main thread once it arrives, unless the row shows another image by
                        // then.
                        val boundUrl = holder.imageUrl
                        Picasso.with(context).getBitmap(imageUrl)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(Consumer {
                                    if (holder.imageUrl == boundUrl) Picasso.with(context)
                                    .load(imageUrl)
                                    .placeholder(R.drawable.ic_men_placeholder)
                                    .error(R.drawable.ic_men_placeholder)
                                    .into(holder.imageView)
                                }, Consumer { e -> e.printStackTrace() })
                    } else{
                        // For a local message the thumbnail is a file path, and its file URI
                        // becomes the URL that a tap forwards.
                        val imageUri = File(message.messageFileThumb!!).toURI().toString()
                        holder.imageUrl = imageUri
                        Log.e("Local", message.messageFileThumb!!)
                        Picasso.with(context)
                                .load(File(message.messageFileThumb!!))
                                .placeholder(R.drawable.ic_men_placeholder)
                                .into(holder.imageView)
                    }

                    // Only a local message's thumbnail is a file.
                    if (message.isLocal) Picasso.with(context)
                                   .load(File(message.messageFileThumb!!))
                                   .placeholder(R.drawable.ic_men_placeholder)
                                   .error(R.drawable.ic_men_placeholder)
                                   .into(holder.imageView)

                    holder.timeLabel.text = timeFormat.format(message.created)
                }
                is IncommingGiftHolder -> {
                    // Gift image paths get the same "/media/" normalisation, and the stripped path
                    // is stored back on the gift object.
                    if(message.messageGift!!.imageUrl.startsWith("/media/")){
                        message.messageGift!!.imageUrl = message.messageGift!!.imageUrl.replaceFirst("/media/", "")
                    }
                   val imageUrl = context.getString(R.string.server_url) + "media/${message.messageGift!!.imageUrl}"
                    Picasso.with(context).load(imageUrl).into(holder.imageView)
                    holder.timeLabel.text = timeFormat.format(message.created)
                }
                is OutgoingGiftHolder -> {
                    if(message.messageGift!!.imageUrl.startsWith("/media/")){
                        message.messageGift!!.imageUrl = message.messageGift!!.imageUrl.replaceFirst("/media/", "")
                    }
                   val imageUrl = context.getString(R.string.server_url) + "media/${message.messageGift!!.imageUrl}"
                    Picasso.with(context).load(imageUrl).into(holder.imageView)
                    holder.timeLabel.text = timeFormat.format(message.created)
                }
                is DateViewHolder -> {
                    holder.dateLabel.text = userDateFormat.format(item.date!!)
                }
            }
        } else {
            // Ticket messages carry text only, so only text and date holders are filled in this
            // branch.
            when (holder) {
                is IncommingViewHolder -> {
                    holder.messageLabel.text = item.ticketMessage!!.messageText
                    holder.timeLabel.text = timeFormat.format(item.ticketMessage!!.created)
                }
                is OutgoingViewHolder -> {
                    holder.messageLabel.text = item.ticketMessage!!.messageText
                    holder.timeLabel.text = timeFormat.format(item.ticketMessage!!.created)
                }
                is DateViewHolder -> {
                    holder.dateLabel.text = userDateFormat.format(item.date!!)
                }
            }
        }
    }

    /**
     * The request runs on the io scheduler and its result is shown on the main thread. A failure
     * is logged and shown, as the row is already gone.
     */
    fun deleteMessage(messageId: Int) {
        // messageId is the server id of a ChatMessage; on success the response is discarded and
        // only a toast appears.
        BrilicApplication.apiInterface().deleteMessage(messageId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { _ ->
                    Toast.makeText(context, "Message Removed", Toast.LENGTH_SHORT).show()
                },
                {
                    Log.e("Error", it.message)
                    it.printStackTrace()
                    Toast.makeText(context, it.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            )
    }

    /**
     * Incoming text cannot be deleted, so the long press only shows a notice and returns true to
     * consume the event.
     */
    inner class IncommingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageLabel: EmojiTextView = itemView.findViewById(R.id.messageLabel)
        val timeLabel: TextView = itemView.findViewById(R.id.timeLabel)

        init {
            itemView.setOnLongClickListener {
                Toast.makeText(context, "You can't delete it. Message does not belong to you", Toast.LENGTH_SHORT).show()
                true
            }
        }
    }

    inner class OutgoingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageLabel: EmojiTextView = itemView.findViewById(R.id.messageLabel)
        val timeLabel: TextView = itemView.findViewById(R.id.timeLabel)

        /**
         * The long press asks for confirmation before deleting the message on the server and
         * removing its row. Ticket messages carry no chat message and have no delete call, so
         * they offer nothing.
         */
        init {
            itemView.setOnLongClickListener {
                if (items[adapterPosition].message == null) return@setOnLongClickListener false
                // The confirm handler reads the message again by adapterPosition when it is
                // pressed, so it uses the row's position at that moment rather than at the long
                // press.
                val dialog = AlertDialog.Builder(context)
                        .setTitle(localize("Are you sure you want to delete this Message?"))
                        .setMessage(localize("Delete this Message?"))
                        .setPositiveButton(localize("delete")) { dialog, _ ->
                            val message: ChatMessage = items[adapterPosition].message!!
                            deleteMessage(message.id)
                            Log.e("Message", message.id.toString())
                            // The row is removed right after the request is started, without
                            // waiting for the server's reply.
                            items.removeAt(adapterPosition)
                            notifyItemRemoved(adapterPosition)
                            dialog.dismiss()
                        }
                        .setNegativeButton(localize("cancel")) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                dialog.show()
                true
            }
        }
    }

    /**
     * imageUrl is set only in onBindViewHolder, and the click handler reads it, so a tap before
     * the first bind would throw an UninitializedPropertyAccessException.
     */
    inner class IncommingImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var imageUrl: String
        val imageView: RoundedImageView = itemView.findViewById(R.id.imageView)
        val timeLabel: TextView = itemView.findViewById(R.id.timeLabel)

        init {
            itemView.setOnClickListener { delegate?.didClickOnImage(Gallery(adapterPosition, imageUrl)) }
        }
    }

    inner class OutgoingImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var imageUrl: String
        var imageView: RoundedImageView = itemView.findViewById(R.id.imageView)
        val timeLabel: TextView = itemView.findViewById(R.id.timeLabel)

        init {
            // Unlike text rows, this long press always offers deletion and reads message with !!,
            // which holds because onBindViewHolder binds this holder only from chat messages.
            itemView.setOnLongClickListener {
                val dialog = AlertDialog.Builder(context)
                        .setTitle(localize("Are you sure you want to delete this Image?"))
                        .setMessage(localize("Delete this Image from Chat?"))
                        .setPositiveButton(localize("delete")) { dialog, _ ->
                            val message: ChatMessage = items[adapterPosition].message!!
                            deleteMessage(message.id)
                            Log.e("Message", message.id.toString())
                            items.removeAt(adapterPosition)
                            notifyItemRemoved(adapterPosition)
                            dialog.dismiss()
                        }
                        .setNegativeButton(localize("cancel")) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                dialog.show()
                true
            }
            // The tap passes the row position and the URL stored at bind time, which is a server
            // path or a local file URI.
            itemView.setOnClickListener { delegate?.didClickOnImage(Gallery(adapterPosition, imageUrl)) }
        }
    }

    /**
     * Date rows show only the formatted day and have no click handling.
     */
    inner class DateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateLabel: TextView = itemView.findViewById(R.id.dateLabel)
    }

    /**
     * Gift rows show an image and a time, with no click or long-press actions.
     */
    inner class OutgoingGiftHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: RoundedImageView = itemView.findViewById(R.id.imageView)
        val timeLabel: TextView = itemView.findViewById(R.id.timeLabel)
    }

    inner class IncommingGiftHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: RoundedImageView = itemView.findViewById(R.id.imageView)
        val timeLabel: TextView = itemView.findViewById(R.id.timeLabel)
    }

    /**
     * Set as delegate to receive image taps as a Gallery built from the adapter position and the
     * holder's imageUrl.
     */
    interface MessagesDelegate {
        fun didClickOnImage(gallery: Gallery)
    }

}
