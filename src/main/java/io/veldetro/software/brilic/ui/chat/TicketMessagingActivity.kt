/*
 * Shows one support ticket's conversation with the ticket's admin and lets the user send text
 * replies. onCreate reads the ticket parcel from the intent, sets up the reversed message list,
 * emoji popup and send button, and fills the header with the admin. onResume loads a page of
 * history from the API, and onPostResume registers a local broadcast receiver for live ticket
 * messages and the admin joining or leaving. Outgoing text is not posted over HTTP: it is added to
 * the adapter at once and handed off as a local broadcast, with isSent tying sendMessageToServer
 * to the receiver. The send and emoji buttons stay disabled until a history load succeeds.
 */
package io.veldetro.software.brilic.ui.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.vanniktech.emoji.EmojiPopup

import de.hdodenhof.circleimageview.CircleImageView

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.ChatMessagesAdapter
import io.veldetro.software.brilic.adapter.GiftsAdapter
import io.veldetro.software.brilic.models.ChatItemTickets
import io.veldetro.software.brilic.models.ChatMessage
import io.veldetro.software.brilic.models.Gallery
import io.veldetro.software.brilic.models.Gift
import io.veldetro.software.brilic.models.MessageItem
import io.veldetro.software.brilic.models.TicketChatMessage
import io.veldetro.software.brilic.models.User
import io.veldetro.software.brilic.ui.GalleryActivity
import io.veldetro.software.brilic.ui.widget.localization.LocalizedEmojiEditText
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentActivity
import io.veldetro.software.brilic.utils.displaySize
import io.veldetro.software.brilic.utils.getCroppedBitmap
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.hideKeyboard
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.setStatusbarColor
import io.veldetro.software.brilic.utils.timeAgo
import io.veldetro.software.brilic.utils.toPx
import io.veldetro.software.brilic.utils.windowVisibleDisplayFrame
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Acts as its own text watcher, layout listener and adapter delegate; the gift callback does
 * nothing here, and image taps open GalleryActivity.
 */
class TicketMessagingActivity : ParentActivity(),
    TextWatcher,
    ViewTreeObserver.OnGlobalLayoutListener,
    GiftsAdapter.GiftsDelegate,
    ChatMessagesAdapter.MessagesDelegate {

    /**
     * Set true by sendMessageToServer and cleared by the receiver when the current user's next
     * message for this ticket comes back.
     */
    private var isSent: Boolean = false
    /**
     * Stays 0 until history loads, then holds the id of the last author in the page who is not the
     * current user; it is sent as recipient_id with every outgoing message.
     */
    private var recipientId: Int = 0
    private lateinit var emojiDialog: EmojiPopup
    private var isKeyboardVisible = false
    private var gotAllData: Boolean = false
    /**
     * Default page for getChatMessages; page 1 replaces the adapter's list, any other page appends
     * to it.
     */
    private var messagesPage: Int = 1
    private lateinit var adapter: ChatMessagesAdapter
    /**
     * Day key for grouping; its zero-padded fixed width makes string order match calendar order,
     * which the sort in getChatMessages depends on.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Assigned in onCreate before any other member reads it.
     */
    private lateinit var ticket: ChatItemTickets
    lateinit var path: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messaging)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setStatusbarColor(this, resources.getColor(R.color.backElementsColor))
        findViewById<ImageButton>(R.id.menuBtnChat).visibility = View.GONE
        // The key check runs first; if the intent carries no extras at all, the !! throws instead.
        if (!intent.extras!!.containsKey(ticketKey)) throw RuntimeException("Ticket was not found in the extras. Please pass the ticket with key $ticketKey")
        ticket = intent!!.extras!!.getParcelable(ticketKey)!!
        findViewById<ImageButton>(R.id.backBtn).setOnClickListener {
            hideKeyboard(this)
            finish() }

        findViewById<LinearLayout>(R.id.actionsLayout).visibility = View.GONE
        findViewById<ImageButton>(R.id.sendMessageBtn).visibility = View.VISIBLE
        val rootLayout = findViewById<RelativeLayout>(R.id.rootLayout)
        // Drives onGlobalLayout on every layout pass of the root view.
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(this)
        val ctx = this@TicketMessagingActivity
        adapter = ChatMessagesAdapter(ctx)
        adapter.delegate = this
        findViewById<RecyclerView>(R.id.messagingRecyclerView).apply {
            // With reverseLayout true, adapter position 0 is drawn at the bottom, so the code
            // scrolls to position 0 to show the newest row.
            layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, true)
            adapter = this@TicketMessagingActivity.adapter
        }
        findViewById<LocalizedEmojiEditText>(R.id.messagingInputField).addTextChangedListener(this)
        findViewById<ImageButton>(R.id.sendMessageBtn).setOnClickListener {
            sendMessage()
        }

        // The dismiss listener clears the toggle button's selection, so the button state matches
        // the popup when it closes by other means.
        emojiDialog = EmojiPopup.Builder.fromRootView(findViewById(R.id.rootLayout))
            .setOnEmojiPopupDismissListener {
                findViewById<ImageButton>(R.id.toggleEmojiBtn).isSelected = false
            }
            .build(findViewById(R.id.messagingInputField))
        findViewById<ImageButton>(R.id.toggleEmojiBtn).setOnClickListener {
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                emojiDialog.toggle()
            } else emojiDialog.dismiss()
        }
        displayUserDetails(ticket.admin)
        // Both buttons are enabled only in getChatMessages' success path.
        findViewById<ImageButton>(R.id.toggleEmojiBtn).isEnabled = false
        findViewById<ImageButton>(R.id.sendMessageBtn).isEnabled = false

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to the screen reloads page messagesPage and, for page
        // 1, replaces the whole list.
        getChatMessages()
    }

    private fun sendMessage() {
        val textMessage = findViewById<LocalizedEmojiEditText>(R.id.messagingInputField).text.toString()
        // An empty field shows and sends nothing.
        if (textMessage.isEmpty()) return
        val myCalendar = Calendar.getInstance()
        val time = myCalendar.timeInMillis
        // Clearing the field also fires onTextChanged with empty text.
        findViewById<LocalizedEmojiEditText>(R.id.messagingInputField).setText("")
        // Local copy shown at once with the current time and an id below every other row's, so
        // each sent text shows once; the server's echo of it is skipped through isSent.
        val chat = ChatMessage(-adapter.itemCount - 1, BrilicApplication.user, "text", textMessage, null, null, null, Date(),ticket.id, time)
        adapter.addItem(MessageItem(chat, null, null, false,
            MessageItem.Type.OUT_MESSAGE))
        findViewById<RecyclerView>(R.id.messagingRecyclerView).scrollToPosition(0)
        // Passing only text makes sendMessageToServer pick the "text" type.
        sendMessageToServer(textMessage)
    }

    /**
     * Registered and unregistered in the lifecycle methods below; handles new ticket messages and
     * the admin's join and leave events.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action){
                "io.veldetro.software.brilic.utils.ACTION_MESSAGE_TICKET" -> {
                    val message: TicketChatMessage = intent.extras!!.getParcelable("io.veldetro.software.brilic.utils.KEY_MESSAGE")!!
                    // True when someone other than the current user wrote the message; it picks
                    // the row type and decides whether isSent applies.
                    val isReceived = message.user.id != BrilicApplication.user.id
                    // Messages for other tickets return here, before the isSent check, so they
                    // never consume the flag.
                    if (message.ticket!!.id != ticket.id) return
                    // isSent skips exactly one of the user's own messages for this ticket, the echo
                    // of the one just added locally in sendMessage. Any other message, such as a
                    // reply that comes before that echo, is added normally.
                    if (isSent && !isReceived) isSent = false else {
                        adapter.addItem(MessageItem(null, message, null, false,
                            if (isReceived) MessageItem.Type.IN_MESSAGE else MessageItem.Type.OUT_MESSAGE))
                        adapter.notifyDataSetChanged()
                    }
                    // Scrolls even when the echo was skipped.
                    findViewById<RecyclerView>(R.id.messagingRecyclerView).scrollToPosition(0)

                    // A read receipt goes out for every message of this ticket, own echoes
                    // included, as JSON such as {"message_id":42,"message_type":"ticket"}.
                    val intentRead = Intent("io.veldetro.software.brilic.utils.ACTION_READ_TICKET_MESSAGE")
                    intentRead.putExtra("io.veldetro.software.brilic.utils.KEY_TICKET_MESSAGE", JSONObject()
                        .put("message_id", message.id)
                        .put("message_type", "ticket")
                        .toString())
                    LocalBroadcastManager.getInstance(this@TicketMessagingActivity)
                        .sendBroadcast(intentRead)
                }
                "io.veldetro.software.brilic.utils.ACTION_JOINED", "io.veldetro.software.brilic.utils.ACTION_LEFT" -> {
                    val user = intent.extras!!.getParcelable<User>("io.veldetro.software.brilic.utils.KEY_USER")!!
                    // Only the ticket's admin refreshes the header, and never when the event is
                    // about the current user.
                    if (user.id != BrilicApplication.user.id && user.id == ticket.admin.id){
                        displayUserDetails(user)
                    }
                }
            }
        }
    }

    private fun sendMessageToServer(text: String? = null, gift_id: Int? = null){
        // The first non-null argument decides: text gives "text", else gift_id gives "gift", else
        // "file".
        val type = when {
            text != null -> {
                "text"
            }
            gift_id != null -> {
                "gift"
            }
            else -> {
                "file"
            }
        }
        // For a text message the payload carries user_id, recipient_id, from_chat, text and
        // ticket_id; other types omit text.
        val json = JSONObject()
        json.put("user_id", BrilicApplication.user.id)
        json.put("recipient_id", recipientId)
        json.put("from_chat", ticket.fromChat)
        
        if (type == "text") json.put("text", text)
        json.put("ticket_id", ticket.id)
        
        Log.e("Message Sent", json.toString())
        // Set before the broadcast goes out, so the flag is already up when the echo reaches the
        // receiver.
        isSent = true
        val intent = Intent("io.veldetro.software.brilic.utils.ACTION_SEND_MESSAGE_TICKET")
        intent.putExtra("io.veldetro.software.brilic.utils.KEY_MESSAGE", json.toString())
        // Whatever component listens for ACTION_SEND_MESSAGE_TICKET does the actual delivery.
        LocalBroadcastManager.getInstance(this@TicketMessagingActivity).sendBroadcast(intent)
    }

    private fun getChatMessages(page:Int = messagesPage) {
        // The request runs on the IO scheduler and both callbacks run on the main thread, so they
        // may touch views.
        BrilicApplication.apiInterface().getChatTickets(ticket.id, page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ArrayList<TicketChatMessage>> {
                // A later message from another user overwrites an earlier one, so the last such
                // author in the page wins.
                for (chat in it) {
                    if (chat.user.id != BrilicApplication.user.id)
                        recipientId = chat.user.id

                }
                val list = arrayListOf<MessageItem>()
                val days = arrayListOf<String>()
                for (msg in it) {
                    val day = dateFormat.format(msg.created)
                    if (!days.contains(day)) days.add(day)
                }
                // Sorting then reversing puts the newest day first; two keys A earlier than B end
                // up as B, A.
                days.sort()
                days.reverse()
                // mutableMapOf keeps insertion order, so iterating it follows the descending day
                // order built above.
                val sortedMessages = mutableMapOf<String, List<TicketChatMessage>>()
                for (chatDate in days) {
                    // Each filter keeps the API's order of messages within that day.
                    sortedMessages.put(chatDate, it.filter { msg -> dateFormat.format(msg.created) == chatDate })
                }
                for (entry in sortedMessages) {
                    // An empty group ends the callback before the adapter is touched, leaving the
                    // progress bar and buttons as they were.
                    if (entry.value.isEmpty()){
                        gotAllData = true
                        return@Consumer
                    }
                    entry.value.forEach { message->
                        val isReceived = message.user.id != BrilicApplication.user.id
                        list.add(MessageItem(null, message, null, false,
                            if (isReceived) MessageItem.Type.IN_MESSAGE else MessageItem.Type.OUT_MESSAGE))
                    }
                    // The DATE row comes after its day's messages in the list; with the reversed
                    // layout it is drawn above them.
                    list.add(MessageItem(null, null, dateFormat.parse(entry.key), false,
                        MessageItem.Type.DATE))
                }
                if (page == 1) {
                    adapter.refreshList(list)
                }
                else adapter.addItems(list)
                adapter.notifyDataSetChanged()
                // Success hides the progress bar and unlocks input.
                findViewById<ProgressBar>(R.id.progressBarChat).visibility = View.GONE
                findViewById<ImageButton>(R.id.toggleEmojiBtn).isEnabled = true
                findViewById<ImageButton>(R.id.sendMessageBtn).isEnabled = true

            }, Consumer<Throwable> {
                it.printStackTrace()
                if(it is HttpException){
                    try {
                        handleHTTPError(this@TicketMessagingActivity, it)
                    } catch(e:Exception){
                        Toast.makeText(this@TicketMessagingActivity, it.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                }
                findViewById<ProgressBar>(R.id.progressBarChat).visibility = View.GONE
            })
    }

    /**
     * Fills the header from a User: name, avatar, online dot and last-seen text.
     */
    private fun displayUserDetails(user: User){
        findViewById<TextView>(R.id.userName).text = user.name
        // Only the exact string "male" picks the men's placeholder; any other value, null
        // included, gets the women's.
        val placeholder = if (user.gender == "male") R.drawable.ic_men_placeholder else R.drawable.ic_women_placeholder

        var avatarUrl =  user.avatarThumb
        // A relative media path is rebuilt on the server URL, so "/media/a/b.jpg" becomes
        // server_url + "media/a/b.jpg"; other values pass through unchanged as strings.
        avatarUrl = if (avatarUrl != null && avatarUrl.startsWith("/media")) getString(R.string.server_url) + "media/"+avatarUrl.replace("/media/", "") else "$avatarUrl"
        // The placeholder shows while loading and on failure; a loaded bitmap is cropped by
        // getCroppedBitmap before it is set.
        Picasso.with(this)
            .load(avatarUrl)
            .into(object : Target{
                override fun onBitmapFailed(errorDrawable: Drawable?) {
                    findViewById<CircleImageView>(R.id.userAvatar).setImageResource(placeholder)
                }

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    if(bitmap != null){
                        findViewById<CircleImageView>(R.id.userAvatar).setImageBitmap(getCroppedBitmap(bitmap))
                    } else{
                        findViewById<CircleImageView>(R.id.userAvatar).setImageResource(placeholder)
                    }
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    findViewById<CircleImageView>(R.id.userAvatar).setImageResource(placeholder)
                }
            })
        findViewById<View>(R.id.onlineIndicator).isSelected = user.isOnline
        findViewById<TextView>(R.id.lastOnline).apply {
            // The text is read back from the indicator's selected state: "online" when set, else
            // the time since lastOnlineDate, or empty if that is null.
            if (this@TicketMessagingActivity.findViewById<View>(R.id.onlineIndicator).isSelected) text = localize("online")
            else text = user.lastOnlineDate?.timeAgo() ?: ""
        }
    }

    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * Whatever the field holds, the actions row stays hidden and the send button stays visible.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s == null || s.isEmpty()){
            findViewById<LinearLayout>(R.id.actionsLayout).visibility = View.GONE
            findViewById<ImageButton>(R.id.sendMessageBtn).visibility = View.VISIBLE
        } else{
            findViewById<LinearLayout>(R.id.actionsLayout).visibility = View.GONE
            findViewById<ImageButton>(R.id.sendMessageBtn).visibility = View.VISIBLE

        }
    }

    override fun onGlobalLayout() {
        val r = this.windowVisibleDisplayFrame()
        // check if keyboard is open
        isKeyboardVisible = displaySize(this).second - r.bottom > MIN_KEYBOARD_HEIGHT.toPx()
    }

    override fun didTapOnGift(gift: Gift, position: Int) {}

    override fun onDestroy() {
        hideKeyboard(this)
        super.onDestroy()
        // Removes the registration made in onPostResume.
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(broadcastReceiver)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Registered after resume, once the first page request has already been started in
        // onResume. The registration of an earlier resume is dropped first, so each broadcast
        // arrives once.
        val filter = IntentFilter("io.veldetro.software.brilic.utils.ACTION_JOINED")
        filter.addAction("io.veldetro.software.brilic.utils.ACTION_MESSAGE_TICKET")
        filter.addAction("io.veldetro.software.brilic.utils.ACTION_LEFT")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(broadcastReceiver, filter)
    }

    /**
     * Passes the single tapped item as a one-element list under the "gallery" extra.
     */
    override fun didClickOnImage(gallery: Gallery) {
        val intent = Intent(this, GalleryActivity::class.java)
        intent.putExtra("gallery", arrayListOf(gallery))
        startActivity(intent)
    }
companion object {
    /**
     * Threshold for onGlobalLayout, converted by toPx before comparison.
     */
    private const val MIN_KEYBOARD_HEIGHT: Int = 100
    /**
     * Extra key under which onCreate requires the ticket parcel.
     */
    const val ticketKey = "io.veldetro.software.brilic.ui.chat.CHAT_ID"
    const val userIdKey  = "io.veldetro.software.brilic.ui.chat.USER_ID"
}

}
