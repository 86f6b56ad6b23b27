/*
 * Runs the one-to-one chat screen with another user, whose id arrives as an intent extra. Chat
 * details and message pages are fetched over the REST API through Rx chains, grouped by day and
 * handed to ChatMessagesAdapter, with further pages appended as the user scrolls. Outgoing text,
 * gifts and images make no HTTP call here: sendMessageToServer packs them as JSON and sends them
 * as a local broadcast, and a receiver registered in onCreate listens for the joined, message, ad,
 * left and counter-ready actions. On every resume, chat details are fetched first, which sets chat
 * and then loads page 1 of messages. The last sent message's type, content and client timestamp
 * are kept in fields that survive recreation through onSaveInstanceState.
 */
package io.veldetro.software.brilic.ui.chat

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.fasterxml.jackson.databind.exc.MismatchedInputException
import com.github.florent37.viewtooltip.ViewTooltip
import com.squareup.picasso.Picasso
import com.vanniktech.emoji.EmojiPopup

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.ChatMessagesAdapter
import io.veldetro.software.brilic.adapter.GiftsAdapter
import io.veldetro.software.brilic.models.Chat
import io.veldetro.software.brilic.models.ChatMessage
import io.veldetro.software.brilic.models.Gallery
import io.veldetro.software.brilic.models.Gift
import io.veldetro.software.brilic.models.MessageItem
import io.veldetro.software.brilic.models.User
import io.veldetro.software.brilic.ui.CameraActivity
import io.veldetro.software.brilic.ui.CreditPacksActivity
import io.veldetro.software.brilic.ui.GalleryActivity
import io.veldetro.software.brilic.ui.GiftsFragment
import io.veldetro.software.brilic.ui.SubscriptionActivity
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity
import io.veldetro.software.brilic.ui.widget.CustomLayoutManager
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentActivity
import io.veldetro.software.brilic.utils.displaySize
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.hideKeyboard
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.setStatusbarColor
import io.veldetro.software.brilic.utils.showAlert
import io.veldetro.software.brilic.utils.showGiftAlert
import io.veldetro.software.brilic.utils.showKeyboard
import io.veldetro.software.brilic.utils.timeAgo
import io.veldetro.software.brilic.utils.toPx
import io.veldetro.software.brilic.utils.windowVisibleDisplayFrame
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_messaging.*

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Acts as its own text watcher, layout listener and delegate for the gift and message adapters, so
 * all those callbacks act on this instance's shared state.
 */
class MessagingActivity : ParentActivity(), TextWatcher, ViewTreeObserver.OnGlobalLayoutListener,
    GiftsAdapter.GiftsDelegate, ChatMessagesAdapter.MessagesDelegate {

    /**
     * Created in onCreate before anything that uses it.
     */
    lateinit var adapter: ChatMessagesAdapter
    /**
     * Guards paging: while true, the scroll listener starts no new page request. It is set when a
     * page is requested and reset from the size of each response in getChatMessages.
     */
    private var loadMore: Boolean = false
    private var gotAllData = false
    /**
     * Set by the global Rx error handler when an undeliverable error arrives; the one-second check
     * in onCreate hides the progress bar and clears it.
     */
    private var stopProgress = false
    /**
     * Holds the single image path of the last camera or gallery pick; the gallery branch reads it
     * again after a two-second delay, so a newer pick made in between is what gets sent.
     */
    lateinit var path: List<String>
    private lateinit var emojiDialog: EmojiPopup
    /**
     * Activity result request codes for the gallery picker and CameraActivity; they are separate
     * from the permission request codes below.
     */
    private val GALLERY = 1
    private val CAMERA = 2
    /**
     * The partner's user id from the intent extra; the JVM getter is named getPartnerUserId, so
     * Java callers use that name instead of getUserId.
     */
    @get:JvmName("getPartnerUserId") var userId = 0

    /**
     * Kept current by onGlobalLayout; showImagePicker opens the keyboard only when this is false.
     */
    private var isKeyboardVisible = false

    /**
     * Permission request codes passed to requestPermissions and matched in
     * onRequestPermissionsResult.
     */
    private val cameraRC = 1923
    private val galleryRC = 1924

    /**
     * Describe the most recent outgoing message. savedMsgType is "text", "gift" or "file" and
     * decides which one of savedTextMsg, savedGiftId or savedFilePath is saved and restored along
     * with the timestamp in savedClientData.
     */
    var savedMsgType = ""
    var savedTextMsg = ""
    var savedFilePath = ""
    var savedClientData: Long = 0
    var savedGiftId = 0

    /**
     * Null until getChatDetails succeeds; getChatMessages asserts it non-null, and outgoing
     * messages send its id.
     */
    var chat: Chat? = null

    /**
     * Day key for grouping; yyyy-MM-dd strings sort as text in calendar order, which
     * getChatMessages relies on. Formatting uses the device's default time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * Page number of the last request; reset to 1 in onResume and raised by the scroll listener.
     */
    private var messagesPage = 1

    /**
     * Replaced in onCreate by a popup built with this activity; its size is set in onGlobalLayout
     * from the keyboard height.
     */
    var photoPopupWindow = PopupWindow()

    /**
     * How close the last visible position may come to the item count before the next page is
     * requested.
     */
    private val visibleThreshold = 26

    /**
     * Registered for five local actions in onCreate and unregistered in onDestroy.
     */
    private val broadcastReceiver = MessagingActivityBroadcastReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messaging)

        val intentFilter = IntentFilter("io.veldetro.software.brilic.utils.ACTION_JOINED")
            .apply {
                addAction("io.veldetro.software.brilic.utils.ACTION_MESSAGE")
                addAction("io.veldetro.software.brilic.utils.ACTION_SHOW_AD")
                addAction("io.veldetro.software.brilic.utils.ACTION_LEFT")
                addAction("io.veldetro.software.brilic.utils.ACTION_COUNTER_READY")
            }
        // Registered before the extras check, so even the early finish below is matched by the
        // unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setStatusbarColor(this, resources.getColor(R.color.backElementsColor))
        this.messagingInputField.requestFocus()

        // extras is asserted non-null, so an intent with no extras at all throws here instead of
        // finishing.
        if (!intent.extras!!.containsKey(MessagingActivity.userIdKey)) {
            finish()
            return
        }

        backBtn.setOnClickListener {
            hideKeyboard(this)
            finish()
        }

        // Restore the last sent message state
        savedInstanceState?.takeIf { it.containsKey("savedMsgType") }?.let {
            // Only the field matching the saved type was written by onSaveInstanceState, so only
            // that one is read; the !! asserts those string keys exist.
            savedMsgType = it.getString("savedMsgType")!!

            when (savedMsgType) {
                "text" -> {
                    savedTextMsg = it.getString("savedTextMsg")!!
                }
                "gift" -> {
                    savedGiftId = it.getInt("savedGiftId")
                }
                "file" -> {
                    savedFilePath = it.getString("savedFilePath")!!
                }
            }
            savedClientData = it.getLong("savedClientData")
        }

        // Every layout pass calls onGlobalLayout, which tracks keyboard visibility and sizes the
        // photo popup.
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(this@MessagingActivity)
        photoPopupWindow = PopupWindow(this)
        // Clears the camera toggle however the popup closes, including the dismissal in
        // onGlobalLayout when the keyboard hides.
        photoPopupWindow.setOnDismissListener {
            toggleCameraBtn.isSelected = false
        }
        photoPopupWindow.contentView = createPhotoPickerLayout()
        photoPopupWindow.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        photoPopupWindow.setBackgroundDrawable(ColorDrawable(Color.WHITE))

        intent.extras!!.let {
            this.userId = it.getInt(MessagingActivity.userIdKey)
        }

        // Announces which chat is open, keyed by the partner's user id, to in-process local
        // broadcast receivers.
        Intent("io.veldetro.software.brilic.utils.ACTION_IN_CHAT").also {
            it.putExtra("io.veldetro.software.brilic.utils.KEY_CHAT_ID", userId)
            LocalBroadcastManager.getInstance(this).sendBroadcast(it)
        }

        this.adapter = ChatMessagesAdapter(this)
        this.adapter.delegate = this
        val linearLayoutManager = CustomLayoutManager(this, RecyclerView.VERTICAL, true)
        this.messagingRecyclerView.layoutManager = linearLayoutManager
        this.messagingRecyclerView.adapter = adapter

        // Requests the next page once the last visible position comes within visibleThreshold of
        // the item count. Example: with 50 items and position 24 visible, 50 <= 24 + 26 holds, so
        // loadMore is set, messagesPage rises to 2 and page 2 is fetched; further scrolls do
        // nothing until a response resets loadMore.
        this.messagingRecyclerView.setOnScrollChangeListener { _, _, _, _, _ ->
            val totalItemCount = adapter.itemCount
            val lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
            Log.d("Last item", lastVisibleItem.toString())
            if (!loadMore && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                loadMore = true
                messagesPage += 1
                getChatMessages()
            }
        }

        this.messagingInputField.addTextChangedListener(this)

        this.sendMessageBtn.setOnClickListener {
            sendMessage()
        }

        // The emoji popup is attached to rootLayout and types into messagingInputField; dismissing
        // it clears the emoji toggle.
        emojiDialog = EmojiPopup.Builder.fromRootView(rootLayout)
            .setOnEmojiPopupDismissListener {
                toggleEmojiBtn.isSelected = false
            }
            .build(this.messagingInputField)

        // The camera and emoji toggles exclude each other: selecting one deselects and dismisses
        // the other before acting.
        toggleCameraBtn.setOnClickListener {
            it.isSelected = !it.isSelected
            toggleEmojiBtn.isSelected = false
            emojiDialog.dismiss()
            showImagePicker()
        }

        toggleEmojiBtn.setOnClickListener {
            it.isSelected = !it.isSelected
            toggleCameraBtn.isSelected = false
            photoPopupWindow.dismiss()

            if (it.isSelected) {
                emojiDialog.toggle()
            } else {
                emojiDialog.dismiss()
            }
        }

        userAvatar.setOnClickListener {
            val intent = Intent(this@MessagingActivity, ProfileDetailActivity::class.java)
            intent.putExtra("io.veldetro.software.brilic.ui.profile.USER_ID", userId)
            intent.putExtra("io.veldetro.software.brilic.ui.profile.IS_FROM_CHAT", "yes")
            startActivity(intent)
        }

        // Tapping the name area behaves exactly like tapping the avatar.
        userDataLayout.setOnClickListener {
            userAvatar.performClick()
        }
        // Stay disabled until a page of messages loads successfully in getChatMessages.
        giftsBtn.isEnabled = false
        toggleCameraBtn.isEnabled = false
        toggleEmojiBtn.isEnabled = false
        menuBtnChat.setOnClickListener {
            flagUser()
        }
        // Installs an app-wide Rx error handler, replacing any earlier one. Undeliverable errors,
        // which RxJava routes here when no subscriber can take them, only set stopProgress; any
        // other error is rethrown.
        RxJavaPlugins.setErrorHandler { e: Throwable? ->
            if (e is UndeliverableException) {
                stopProgress = true
            } else {
                throw e!!
            }
        }
        // Only users who are not subscribed see the subscription button; the tooltip shown below
        // points at it.
        if (BrilicApplication.user.isSubscribed == false) {
            buySubscbBtn.visibility = View.VISIBLE
        }
        buySubscbBtn.setOnClickListener {
            val intent = Intent(this@MessagingActivity, SubscriptionActivity::class.java)
            startActivity(intent)
        }
        // One second after creation, hides the progress bar if an undeliverable Rx error was
        // flagged and shows the subscription tooltip to unsubscribed users. The check runs once,
        // so a flag set later is not acted on here.
        Handler().postDelayed({
            if (stopProgress) {
                progressBarChat.visibility = View.GONE
                stopProgress = false
            }
            if (BrilicApplication.user.isSubscribed == false) {
                showToolTip()
            }
        }, 1000)
    }

    /**
     * Writes the last sent message so onCreate can restore it after recreation; the keys must
     * match the ones read there. savedMsgType is always written, even when empty, so the restore
     * check finds it and an empty type restores only the timestamp.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("savedMsgType", savedMsgType)

        when (savedMsgType) {
            "text" -> {
                outState.putString("savedTextMsg", savedTextMsg)
            }
            "gift" -> {
                outState.putInt("savedGiftId", savedGiftId)
            }
            "file" -> {
                outState.putString("savedFilePath", savedFilePath)
            }
        }

        outState.putLong("savedClientData", savedClientData)
    }

    /**
     * Shows a tooltip below the subscription button that hides itself. The localized text goes
     * through String.format with no arguments, so a literal percent sign in it must be escaped.
     */
    fun showToolTip() {
        ViewTooltip
            .on(this, buySubscbBtn)
            .autoHide(true, 3000) //disappear after 3 seconds
            .corner(30)
            .position(ViewTooltip.Position.BOTTOM)
            .color(Color.parseColor("#00b8d4"))
            .textColor(Color.WHITE)
            .text(String.format(localize("chat_buy_subscription")))
            .show()
    }

    /**
     * Builds a two-button dialog from a custom layout; each button runs its action and then
     * dismisses the dialog. The window background is made transparent so only the inflated
     * layout's own background shows.
     */
    private fun flagUser() {
        val builder = AlertDialog.Builder(this)
        val alertLayout = layoutInflater.inflate(R.layout.alert_report_user, null)

        val btnComplain = alertLayout.findViewById<Button>(R.id.complainUser)
        val btnBlock = alertLayout.findViewById<Button>(R.id.blockUser)

        val dialog = builder.setView(alertLayout).create()

        dialog.window!!.decorView.setBackgroundColor(Color.TRANSPARENT)

        btnComplain.setOnClickListener { view ->
            reportUser()
            dialog.dismiss()
        }

        btnBlock.setOnClickListener { view ->
            blockUser()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Posts the report on the IO scheduler and handles the result on the main thread. Success
     * shows a confirmation alert and closes the response body. HTTP failures go to
     * handleHTTPError, with a toast of the error text if that handler throws; other errors are
     * only printed.
     */
    private fun reportUser() {
        BrilicApplication.apiInterface().reportUser(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    val title = getString(R.string.report_title)
                    val message = getString(R.string.report_message)
                    val button = getString(R.string.report_button).toUpperCase()
                    showAlert(title, message, button).show()
                    response.close()
                },
                { error ->
                    error.printStackTrace()
                    if (error is HttpException) {
                        try {
                            handleHTTPError(this, error)
                        } catch (e: Exception) {
                            Toast.makeText(this, error.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
    }

    /**
     * Asks for confirmation; only the positive button runs BlockUserDialogListener, and cancel
     * just closes the dialog.
     */
    private fun blockUser() {
        val builder = AlertDialog.Builder(this)
            .setTitle(localize("user_report"))
            .setMessage(localize("user_report_msg"))
            .setPositiveButton(
                localize("block_user"),
                BlockUserDialogListener(this)
            )
            .setNegativeButton(localize("cancel"), null)

        val alert: AlertDialog = builder.create()
        alert.show()
    }

    /**
     * Runs on every resume, so the socket service is started and chat details and messages are
     * reloaded each time the screen comes back, from page 1.
     */
    override fun onResume() {
        super.onResume()

        startService(BrilicApplication.socketIntent)

        messagesPage = 1
        getChatDetails()
    }

    /**
     * Opens the keyboard first when it is hidden, then posts the popup runnable 200 ms later,
     * after a layout pass has let onGlobalLayout size the popup to the keyboard. Deselecting the
     * toggle just dismisses the popup.
     */
    private fun showImagePicker() {
        if (toggleCameraBtn.isSelected) {
            if (!isKeyboardVisible) {
                showKeyboard(this)
            }
            Handler().postDelayed(PhotoPopupShowRunnable(this), 200)

        } else {
            photoPopupWindow.dismiss()
        }
    }

    /**
     * A balance equal to the price is enough: with balance 10 and price 10, the gift is sent. The
     * gift is added to the list as an outgoing item at once and scrolled into view before the
     * broadcast, and the send time serves as both client_data and the saved timestamp. Otherwise
     * the credit packs screen opens and nothing is sent.
     */
    override fun didTapOnGift(gift: Gift, position: Int) {
        if (BrilicApplication.user.balance >= gift.price) {

            val currentTime = System.currentTimeMillis()
            val giftMessage = ChatMessage(
                0, BrilicApplication.user, "gift", null, null, null, gift, Date(), chat?.id,
                currentTime
            )

            adapter.addItem(
                MessageItem(
                    giftMessage,
                    null,
                    null,
                    false,
                    MessageItem.Type.GIFT_OUT
                )
            )

            messagingRecyclerView.scrollToPosition(0)
            sendMessageToServer(giftId = gift.id, clientData = currentTime)

            savedMsgType = "gift"
            savedClientData = currentTime
            savedGiftId = gift.id

            showGiftAlert(gift)
        } else {
            val intent = Intent(this, CreditPacksActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Unlike the gift path, no list item is added here. Clearing the field also brings back the
     * action buttons through onTextChanged.
     */
    private fun sendMessage() {
        val msgText = this.messagingInputField.text.toString()
        val currentTime = System.currentTimeMillis()

        sendMessageToServer(text = msgText, clientData = currentTime)

        messagingInputField.setText("")

        savedMsgType = "text"
        savedClientData = currentTime
        savedTextMsg = msgText

    }

    /**
     * Builds the outgoing JSON and sends it as the local ACTION_SEND_MESSAGE broadcast. The type
     * comes from the first non-null argument, in the order text, giftId, filePath: a call with
     * only giftId = 5 yields "gift", and a call with only clientData yields "file" with no
     * message_file.
     */
    fun sendMessageToServer(
        text: String? = null,
        giftId: Int? = null,
        filePath: String? = null,
        clientData: Long
    ) {
        val msgType = text?.let {
            "text"
        } ?: giftId?.let {
            "gift"
        } ?: "file"

        val json = JSONObject()
        json.put("message_type", msgType)
        json.put("client_data", clientData)
        // org.json removes a key that is put with a null value, so before getChatDetails succeeds
        // the message carries no chat_id.
        json.put("chat_id", chat?.id)
        when (msgType) {
            "text" -> {
                json.put("message_text", text)
            }
            "gift" -> {
                json.put("message_gift", giftId)
            }
            "file" -> {
                // The image is decoded from disk and re-encoded as PNG, where the quality argument
                // has no effect, so the payload size depends on the pixel count rather than on the
                // original file. The data URI's image type is taken from the file extension.
                filePath?.let { path ->
                    val imageFile = File(path)
                    val bmp = BitmapFactory.decodeFile(imageFile.absolutePath)
                    val baos = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
                    val bArray = baos.toByteArray()
                    // Base64.DEFAULT wraps its output with line breaks, which end up inside the
                    // data URI string.
                    val base64 = Base64.encodeToString(bArray, Base64.DEFAULT)

                    json.put("message_file", "data:image/${imageFile.extension};base64,$base64")
                }
            }
        }

        Intent("io.veldetro.software.brilic.utils.ACTION_SEND_MESSAGE").also {
            it.putExtra("io.veldetro.software.brilic.utils.KEY_MESSAGE", json.toString())
            LocalBroadcastManager.getInstance(this).sendBroadcast(it)
        }


    }


    /**
     * Shows the progress bar and fetches the chat with userId. On success, it stores chat, shows
     * the participant who is not the signed-in user and loads messages for messagesPage, where
     * getChatMessages later hides the bar. On failure, the bar is hidden here.
     */
    private fun getChatDetails() {
        progressBarChat.visibility = View.VISIBLE
        BrilicApplication.apiInterface().getChatWithUser(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    this.chat = it

                    // If firstUser is the signed-in user, secondUser is shown; otherwise firstUser
                    // is.
                    val user =
                        if (it.firstUser.id == BrilicApplication.user.id) it.secondUser else it.firstUser

                    this.displayUserDetails(user)

                    getChatMessages()

                },
                { error ->
                    error.printStackTrace()
                    if (error is HttpException) {
                        try {
                            handleHTTPError(this, error)
                        } catch (e: Exception) {
                            Toast.makeText(this, error.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                    progressBarChat.visibility = View.GONE
                }
            )
    }

    /**
     * Needs chat to be set, so it works only after getChatDetails has succeeded. page defaults to
     * messagesPage as read at call time. Page 1 replaces the adapter's list; later pages are
     * appended to it.
     */
    private fun getChatMessages(page: Int = messagesPage) {
        BrilicApplication.apiInterface().getChatMessages(page, this.chat!!.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { responseMessages ->
                    try {
                        val messages = ArrayList<MessageItem>()

                        // Group messages by day, newest day first
                        val messagesDates = ArrayList<String>()
                        // Collects each distinct day key once, in the order first seen.
                        responseMessages.forEach {
                            val datr = dateFormat.format(it.created)
                            if (!messagesDates.contains(datr)) {
                                messagesDates.add(datr)
                            }
                        }

                        // yyyy-MM-dd keys sort as text in calendar order, so this sort followed by
                        // a reverse is enough to order the days.
                        messagesDates.sort()
                        messagesDates.reverse()

                        val groupedMessages = LinkedHashMap<String, MutableList<ChatMessage>>()

                        // Each day's list keeps the server's order for that day, and the
                        // LinkedHashMap keeps the day order. Every message is formatted once for
                        // each distinct day, so the work grows with messages times days.
                        for (date in messagesDates) {
                            val chatMessages = ArrayList<ChatMessage>()
                            responseMessages.forEach {
                                val datr = dateFormat.format(it.created)
                                if (datr == date) {
                                    chatMessages.add(it)
                                }
                            }
                            groupedMessages[date] = chatMessages
                        }

                        // A response of fewer than 25 messages leaves loadMore true, so the scroll
                        // listener stops asking for pages; 25 or more clears it and allows the
                        // next page. Example: 25 messages give false, 7 give true.
                        loadMore = responseMessages.size < 25

                        groupedMessages.forEach { (key, value) ->
                            if (value.isEmpty()) {
                                gotAllData = true
                                return@subscribe
                            }

                            // The direction comes from the sender: a message from anyone but the
                            // signed-in user is incoming. An unknown type is shown as an outgoing
                            // text message.
                            value.forEach { msg ->
                                val isIn = msg.user.id != BrilicApplication.user.id
                                val type = when (msg.messageType) {
                                    "text" -> if (isIn) MessageItem.Type.IN_MESSAGE else MessageItem.Type.OUT_MESSAGE
                                    "file" -> if (isIn) MessageItem.Type.IN_IMAGE else MessageItem.Type.OUT_IMAGE
                                    "gift" -> if (isIn) MessageItem.Type.GIFT_IN else MessageItem.Type.GIFT_OUT
                                    else -> MessageItem.Type.OUT_MESSAGE
                                }

                                messages.add(
                                    MessageItem(
                                        msg,
                                        null,
                                        null,
                                        false,
                                        type
                                    )
                                )
                            }

                            // The day header is added after that day's messages, so in the
                            // adapter's list each header follows its own group.
                            messages.add(
                                MessageItem(
                                    null,
                                    null,
                                    dateFormat.parse(key),
                                    false,
                                    MessageItem.Type.DATE
                                )
                            )
                        }

                        if (page == 1) {
                            adapter.refreshList(messages)
                        } else {
                            adapter.addItems(messages)
                        }

                        // Any successful page enables the input controls that onCreate disabled.
                        progressBarChat.visibility = View.GONE
                        giftsBtn.isEnabled = true
                        toggleCameraBtn.isEnabled = true
                        toggleEmojiBtn.isEnabled = true
                        sendMessageBtn.isEnabled = true

                    } catch (error: MismatchedInputException) {
                        error.printStackTrace()
                        return@subscribe
                    }

                },
                { error ->
                    error.printStackTrace()
                    // Unlike the other requests, a non-HTTP failure here also shows a toast.
                    if (error is HttpException) {
                        try {
                            handleHTTPError(this, error)
                        } catch (e: Exception) {
                            Toast.makeText(this, error.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this, error.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                    progressBarChat.visibility = View.GONE
                }
            )
    }

    /**
     * Fills the header for the chat partner and binds the gifts button to that user, so the
     * listener is replaced on every reload.
     */
    fun displayUserDetails(user: User) {

        giftsBtn.setOnClickListener {
            isKeyboardVisible = false
            hideKeyboard(this)
            GiftsFragment.newInstance(user, this@MessagingActivity)
                .show(supportFragmentManager, "GiftsDialog")
        }

        userName.text = user.name
        val placeholder =
            if (user.gender == "male") R.drawable.ic_men_placeholder else R.drawable.ic_women_placeholder

        // The path after /media/ is rebased onto the server URL: an avatarThumb of /media/a/b.jpg
        // becomes server_url followed by media/a/b.jpg.
        val url = getString(R.string.server_url) + "media/" + user.avatarThumb?.replace("/media/", "")
        Picasso.with(this)
            .load(url).placeholder(placeholder)
            .into(userAvatar)

        // An online partner gets the localized online label; otherwise the relative time since
        // last online is shown, or an empty string when it is unknown.
        onlineIndicator.isSelected = user.isOnline

        if (onlineIndicator.isSelected)
            lastOnline.text = localize("online")
        else
            lastOnline.text =
                if (user.lastOnlineDate == null) "" else user.lastOnlineDate?.timeAgo() ?: ""
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * Non-empty text hides the attachment actions and shows the send button; clearing the text
     * reverses this.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s!= null && s.isNotEmpty()) {
            actionsLayout.visibility = View.GONE
            sendMessageBtn.visibility = View.VISIBLE
        } else {
            actionsLayout.visibility = View.VISIBLE
            sendMessageBtn.visibility = View.GONE
        }
    }

    /**
     * && binds tighter than ||, so a gallery result enters here whatever its result code, while a
     * camera result needs RESULT_OK. The null checks below skip a gallery result that carries no
     * data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == GALLERY || requestCode == CAMERA && resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA) {
                // CameraActivity returns the saved image path in the IMAGE_CAMERA extra; both data
                // and that extra are asserted non-null.
                val sendImagePath = data!!.getStringExtra("IMAGE_CAMERA")
                this@MessagingActivity.path = mutableListOf(sendImagePath!!)

                val currentTime = System.currentTimeMillis()

                messagingInputField.setText("")
                val fileMessage = ChatMessage(
                    0, BrilicApplication.user, "file", null, path[0], path[0],
                    null, Date(), chat?.id, currentTime
                )
                fileMessage.isLocal = false

                messagingRecyclerView.scrollToPosition(0)
                // A camera image is sent at once, while the gallery branch below waits two
                // seconds.
                sendMessageToServer(filePath = path[0], clientData = currentTime)

                savedMsgType = "file"
                savedClientData = currentTime
                savedFilePath = path[0]

            } else {
                if (data != null) {
                    val imageUri = data.data
                    if (imageUri != null) {
                        // The bitmap is loaded at full size from the picked URI, then rotated to
                        // match its EXIF orientation.
                        var selectedBitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                        // getPath returns "Not found" when no file path can be resolved; the
                        // exists check then fails, so EXIF is skipped and the orientation counts
                        // as normal.
                        val imagePath = getPath(applicationContext, data.data!!)
                        val exif = if (File(imagePath).exists()) ExifInterface(imagePath) else null
                        val orientation = exif?.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL
                        ) ?: ExifInterface.ORIENTATION_NORMAL

                        // Only the 90, 180 and 270 degree orientations are rotated; flipped or
                        // transposed ones pass through unchanged.
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> selectedBitmap =
                                rotateImage(selectedBitmap, 90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> selectedBitmap =
                                rotateImage(selectedBitmap, 180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> selectedBitmap =
                                rotateImage(selectedBitmap, 270f)
                        }
                        // Writes a smaller copy to the media store and resolves that new entry
                        // back to a file path, which is the file that gets sent.
                        val scaledImageUri = getImageUri(applicationContext, selectedBitmap)

                        this@MessagingActivity.path = mutableListOf(getPath(applicationContext, scaledImageUri))

                        // Sending waits 2000 ms and reads path at that moment.
                        Handler().postDelayed({
                            val sendImagePath = this@MessagingActivity.path

                            val currentTime = System.currentTimeMillis()

                            messagingInputField.setText("")
                            val fileMessage = ChatMessage(
                                0, BrilicApplication.user, "file", null, sendImagePath[0],
                                sendImagePath[0], null, Date(), chat?.id, currentTime
                            )
                            fileMessage.isLocal = false

                            messagingRecyclerView.scrollToPosition(0)
                            sendMessageToServer(filePath = sendImagePath[0], clientData = currentTime)

                            savedMsgType = "file"
                            savedClientData = currentTime
                            savedFilePath = sendImagePath[0]

                        }, 2000)
                    }
                }
            }
        }

    }

    /**
     * Opens CameraActivity in picture mode; its result comes back to onActivityResult under
     * CAMERA.
     */
    private fun takePhoto() {
        hideKeyboard(this)
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("CAMERA_TYPE", "picture")
        startActivityForResult(intent, CAMERA)
    }

    /**
     * Waits 300 ms after hiding the keyboard before opening the system image picker, whose result
     * comes back under GALLERY.
     */
    private fun choosePhoto() {
        hideKeyboard(this)
        Handler().postDelayed({
            val galleryIntent =
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(galleryIntent, GALLERY)
        }, 300)
    }


    /**
     * Returns a new, filtered bitmap rotated by angle degrees; for 90 or 270 the width and height
     * swap, so a 400x300 source gives 300x400.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    /**
     * Looks up the DATA column for the URI and returns the first row's value. A null cursor, an
     * empty result or a null column value all give the string "Not found" instead of null.
     */
    fun getPath(context: Context, uri: Uri): String {
        var result: String? = null
        val projection = arrayOf(MediaStore.Images.ImageColumns.DATA)
        val cursor = context.contentResolver.query(uri, projection, null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndexOrThrow(projection[0])
                result = cursor.getString(idx)
            }
            cursor.close()
        }
        return result ?: "Not found"
    }

    /**
     * Makes sure the DCIM/Camera folder exists, then stores a copy scaled to one third in each
     * dimension in the media store and returns its URI. Example: a 1200x900 bitmap is stored as
     * 400x300. An IllegalStateException gives an empty path, so an empty URI is returned.
     */
    fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
        val bmp = inImage

        if (bmp.width > 800 || bmp.height > 800) {
            Bitmap.createScaledBitmap(
                bmp,
                bmp.width / 2,
                bmp.height / 2,
                true
            )
        }

        val path: String = try {
            val f = Environment.getExternalStorageDirectory()
            if (f != null) {
                val file = File(f, "DCIM/Camera")
                if (!file.exists()) {
                    file.mkdirs()
                }
            }
            val resized = Bitmap.createScaledBitmap(
                bmp,
                bmp.width / 3,
                bmp.height / 3,
                true
            )

            // insertImage saves the bitmap as a new media store image titled brilic and returns
            // its content URI as a string.
            MediaStore.Images.Media.insertImage(inContext.contentResolver, resized, "brilic", null)

        } catch (e: IllegalStateException) {
            e.printStackTrace()
            ""

        }

        return Uri.parse(path)
    }

    /**
     * Treats the gap between the screen height and the visible frame's bottom as the keyboard.
     * Example: a screen height of 2000 and a visible bottom of 1200 give 800, above the threshold,
     * so the keyboard counts as open and the popup is sized 800 high and as wide as the frame's
     * right edge. A gap at or below the threshold marks the keyboard closed and dismisses the
     * popup.
     */
    @SuppressLint("NewApi")
    override fun onGlobalLayout() {
        val r = this.windowVisibleDisplayFrame()
        val screenHeight = displaySize(this).second
        val keypadHeight = screenHeight - r.bottom

        if (keypadHeight > MIN_KEYBOARD_HEIGHT.toPx()) { // keyboard is opened
            isKeyboardVisible = true
            photoPopupWindow.height = keypadHeight
            photoPopupWindow.width = r.right
        } else {
            isKeyboardVisible = false
            if (photoPopupWindow.isShowing) {
                photoPopupWindow.dismiss()
            }
        }
    }

    /**
     * Dismisses the popup while the window still exists and unregisters the receiver registered in
     * onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideKeyboard(this)
        if (photoPopupWindow.isShowing) {
            photoPopupWindow.dismiss()
        }

        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(broadcastReceiver)


    }

    /**
     * The camera request needs both CAMERA and WRITE_EXTERNAL_STORAGE granted. For the gallery
     * request, only the first result is checked, which is WRITE_EXTERNAL_STORAGE given the order
     * createPhotoPickerLayout uses. A denial does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == cameraRC && grantResults.size > 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                hideKeyboard(this)
                takePhoto()
            }
        } else if (requestCode == galleryRC) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hideKeyboard(this)
                choosePhoto()
            }
        }
    }

    /**
     * Inflates the popup content and wires its two buttons. Each button acts at once if its
     * permissions are already granted and otherwise requests them; on grant,
     * onRequestPermissionsResult resumes the same action.
     */
    private fun createPhotoPickerLayout(): View {
        return layoutInflater.inflate(R.layout.layout_chat_image_picker, null).also {

            val btnTakePhoto = it.findViewById<ImageButton>(R.id.takePictureBtn)
            val btnSelectPhoto = it.findViewById<ImageButton>(R.id.selectPictureBtn)

            btnTakePhoto.setOnClickListener {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    hideKeyboard(this)
                    takePhoto()
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), cameraRC)
                }
            }

            // Choosing from the gallery checks three permissions, CAMERA among them.
            btnSelectPhoto.setOnClickListener {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    &&ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    hideKeyboard(this)
                    choosePhoto()
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ), galleryRC)
                }
            }
        }
    }

    /**
     * Opens GalleryActivity with a one-item list and a fromMessage extra.
     */
    override fun didClickOnImage(gallery: Gallery) {
        val intent = Intent(this, GalleryActivity::class.java)
        intent.putExtra("fromMessage", "ok")
        val list = ArrayList<Gallery>()
        list.add(gallery)
        intent.putExtra("gallery", list)
        startActivity(intent)
    }

    /**
     * Closes the keyboard and the photo popup whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        hideKeyboard(this)
        if (photoPopupWindow.isShowing) {
            photoPopupWindow.dismiss()
        }
    }

    companion object {
        /**
         * Intent extra key for the partner's user id, which onCreate requires.
         */
        const val userIdKey = "io.veldetro.software.brilic.ui.chat.CHAT_ID"
        /**
         * Keyboard detection threshold; onGlobalLayout passes it through toPx before comparing.
         */
        private const val MIN_KEYBOARD_HEIGHT = 100
        const val DONT_UPDATE_FLAG = -1
    }

}
