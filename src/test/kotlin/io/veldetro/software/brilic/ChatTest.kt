/*
 * Robolectric tests cover the chat list and the conversation screen against the stub server, with
 * Anna (user 1) signed in on the device. Ben is simulated by an AppHarness.Peer socket that
 * records what it receives in got and can send chat events of its own. Fixtures are edited
 * straight in the Store under its lock, and the fixture chat 61 and message 72 serve as the known
 * conversation and Anna's own message. Gestures are synthesized as MotionEvents, and the main
 * looper is advanced by hand. tearDown destroys the socket service and disconnects Ben's socket
 * when a test started them.
 */
package io.veldetro.software.brilic

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Insets
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vanniktech.emoji.EmojiImageView
import io.veldetro.software.brilic.models.MessageItem.Type
import io.veldetro.software.brilic.ui.CameraActivity
import io.veldetro.software.brilic.ui.chat.MessagingActivity
import io.veldetro.software.brilic.utils.SocketService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Store
import stubserver.StubServer
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Re-reads StubServer.state() on each access instead of keeping one Store.
     */
    private val s: Store get() = StubServer.state()
    /**
     * Kept only so tearDown can stop them; both stay null in tests that never start them.
     */
    private var service: SocketService? = null
    private var ben: AppHarness.Peer? = null

    @Before
    fun setUp() { AppHarness.reset(); AppHarness.dropLocalReceivers() }

    @After
    fun tearDown() { service?.onDestroy(); ben?.socket?.disconnect() }

    /**
     * Fixture edits and server checks lock the Store the same way, so they do not interleave with
     * other holders of its monitor.
     */
    private fun <T> locked(f: Store.() -> T): T = synchronized(s) { s.f() }
    /**
     * Fails the test when the harness's wait gives up before done() returns true.
     */
    private fun until(done: () -> Boolean) = assertTrue(AppHarness.idleUntil(done = done))
    /**
     * Moves the main looper's clock forward by ms and runs the tasks that fall due, such as
     * animations and posted delays.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Null when row p has no view, for example when it has not been laid out yet.
     */
    private fun RecyclerView.row(p: Int): View? = findViewHolderForAdapterPosition(p)?.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun benOnline() = AppHarness.Peer("token-ben").also { ben = it }
    /**
     * client_data goes with each message, and a repeated value is shown only once in the
     * conversation, as the last test checks.
     */
    private fun AppHarness.Peer.say(text: String, clientData: Long) =
        send("chat_message", "chat_id" to 61, "message_type" to "text", "message_text" to text, "client_data" to clientData)

    /** Anna is signed in (her socket service connects) and opens the chat tab. */
    private fun chatTab(): Pair<Activity, RecyclerView> {
        val (main, started) = AppHarness.signedIn(1, "token-anna")
        // Stored so tearDown can destroy the service this sign-in started.
        service = started
        main.findViewById<View>(R.id.chatBtn).performClick()
        // The wait's result is not asserted here; callers check the list themselves.
        AppHarness.idleUntil { main.findViewById<RecyclerView>(R.id.chatRecyclerView)?.row(0) != null }
        return main to main.findViewById(R.id.chatRecyclerView)
    }

    /** From the chat list she opens her conversation with Ben. */
    private fun openChat(): MessagingActivity {
        chatTab().second.row(0)!!.performClick()
        // Waits until the conversation adapter holds items, meaning the history has loaded.
        return (AppHarness.nextActivity() as MessagingActivity).also { c -> AppHarness.idleUntil { c.adapter.itemCount > 0 } }
    }

    /**
     * Items without a message, such as date headers, are skipped; index 0 is the newest message.
     */
    private fun MessagingActivity.texts() = adapter.items.mapNotNull { it.message?.messageText }
    private fun MessagingActivity.type(text: String) {
        findViewById<EditText>(R.id.messagingInputField).setText(text)
        findViewById<View>(R.id.sendMessageBtn).performClick()
    }

    /**
     * All events share downTime t: ten moves 20 apart carry the pointer in tenths of (dx, dy), and
     * the up comes at t + 220. With dy = 600, each move adds 60 px.
     */
    private fun drag(v: View, x: Float, y: Float, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..10) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        // Lets settle and confirm animations run after the finger lifts.
        idleFor(1000)
    }

    private fun answerDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Gives the dialog's action 300 of main-looper time to run.
        idleFor(300)
    }

    private fun longPressAndDelete(list: RecyclerView, pos: Int) {
        // Waits for the row to be laid out; if pos is -1 the row never appears, and the !! below
        // fails the test.
        AppHarness.idleUntil { list.row(pos) != null }
        list.row(pos)!!.performLongClick()
        answerDialog(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Mutates the Store, so it is called only from inside locked. The chat pairs partner with Anna
     * (b = 1) and holds one read "Hi" from the partner, all stamped at updated.
     */
    private fun addChat(partner: Int, updated: Long) {
        val c = Store.Chat().apply { id = s.nextId(); a = partner; b = 1; created = updated; this.updated = updated }
        s.chats.add(c)
        s.messages.add(Store.Message().apply { id = s.nextId(); chatId = c.id; userId = partner; text = "Hi"; created = updated; read = true })
    }

    @Test
    fun chatListPagesSearchesRefreshesAndFlagsUnread() {
        // Partners cycle through 4, 5, 3 as i runs 1, 2, 3, with updated 1000 to 24000; together
        // with the fixture chat this makes 25.
        locked { for (i in 1..24) addChat(3 + i % 3, i * 1000L) }
        val (main, list) = chatTab()
        until { list.adapter!!.itemCount == 25 }
        assertEquals(listOf("Ben", "1"), listOf(list.row(0)!!.text(R.id.userName), list.row(0)!!.text(R.id.unreadCount)))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.pulseView).visibility)

        val search = main.findViewById<EditText>(R.id.searchField)
        search.setText("ben")
        // Search runs on the IME search action, and "ben" narrows the list to one chat.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        until { list.adapter!!.itemCount == 1 }
        // Emptying the field alone brings back all 25 chats, with no IME action needed.
        search.setText("")
        until { list.adapter!!.itemCount == 25 }

        // A chat updated now, which the refresh must put on top; its partner, user 100, is named
        // "Support".
        locked { addChat(100, System.currentTimeMillis()) }
        val pull = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Pulls down 600 px from y = 20 at the top of the layout.
        drag(pull, 100f, 20f, 0f, 600f)
        assertTrue(pull.isRefreshing)
        // Robolectric draws no frames, so the spinner's view animation does not end by itself: end it as its last frame would.
        (pull.javaClass.getDeclaredField("mRefreshListener").apply { isAccessible = true }.get(pull) as Animation.AnimationListener).onAnimationEnd(null)
        until { list.adapter!!.itemCount == 26 }
        assertEquals("Support", list.row(0)!!.text(R.id.userName))
    }

    @Test
    fun swipedChatIsDeletedOnlyAfterConfirming() {
        val list = chatTab().second
        // Drags from 90% of the row's width leftwards by 80% of it, at the vertical middle of row
        // 0.
        fun swipe() = list.row(0)!!.let { drag(list, it.width * 0.9f, it.top + it.height / 2f, -it.width * 0.8f, 0f) }
        swipe()
        answerDialog(AlertDialog.BUTTON_NEGATIVE)
        // Cancelling leaves the chat in the list.
        assertEquals(1, list.adapter!!.itemCount)
        swipe()
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(0, list.adapter!!.itemCount)
        // After confirming, the server drops chat 61, possibly some time after the row disappears.
        until { locked { chats.none { it.id == 61 } } }
    }

    @Test
    fun conversationShowsHistoryAndExchangesTextLive() {
        // Ben connects before the chat opens, so the header can show him as online.
        val ben = benOnline()
        val chat = openChat()
        val header = chat.window.decorView
        assertEquals(listOf("Ben", "Online"), listOf(header.text(R.id.userName), header.text(R.id.lastOnline)))
        assertEquals(listOf("Great! Coffee this weekend?", "Hi Ben, fine thanks. And you?", "Hi Anna! How are you?"), chat.texts())

        chat.type("Saturday at ten?")
        until { chat.texts()[0] == "Saturday at ten?" }
        until { ben.got.any { it.second.optString("message_text") == "Saturday at ten?" } }
        // The input is found through the decor view, and it is emptied after sending.
        assertEquals("", header.text(R.id.messagingInputField))

        ben.say("Perfect!", 1)
        until { chat.texts()[0] == "Perfect!" }
        until { locked { messages.first { it.text == "Perfect!" }.read } } // read receipt

        ben.socket.disconnect()
        // When Ben's socket drops, the online indicator loses its selected state.
        until { !chat.findViewById<View>(R.id.onlineIndicator).isSelected }
    }

    @Test
    fun photoFromTheCameraIsSentShownAndDeletable() {
        val ben = benOnline()
        val chat = openChat()
        // Grants the permissions before the camera button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE)
        chat.findViewById<View>(R.id.toggleCameraBtn).performClick()
        idleFor(300)
        chat.photoPopupWindow.contentView.findViewById<View>(R.id.takePictureBtn).performClick()
        // The camera screen is launched for a result; its intent is reused to deliver the picture
        // below.
        val camera = shadowOf(chat).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, camera.intent.component!!.className)
        // The camera screen hands back the path of the picture it saved.
        val photo = File(chat.cacheDir, "shot.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("IMAGE_CAMERA", photo.path))
        // The photo shows as an outgoing image item, and Ben receives a message whose type is
        // "file".
        until { chat.adapter.items.any { it.type == Type.OUT_IMAGE } }
        until { ben.got.any { it.second.optString("message_type") == "file" } }

        // Position 0 is the newest item, the photo just sent.
        longPressAndDelete(chat.findViewById(R.id.messagingRecyclerView), 0)
        until { locked { messages.none { it.type == "file" } } }
        assertTrue(chat.adapter.items.none { it.type == Type.OUT_IMAGE })
    }

    @Test
    fun ownMessageIsDeletedAfterConfirming() {
        val chat = openChat()
        // indexOfFirst gives -1 if message 72 is not shown, and the test then fails inside
        // longPressAndDelete.
        longPressAndDelete(chat.findViewById(R.id.messagingRecyclerView), chat.adapter.items.indexOfFirst { it.message?.id == 72 })
        until { locked { messages.none { it.id == 72 } } }
        assertTrue(chat.adapter.items.none { it.message?.id == 72 })
    }

    @Test
    fun olderPageShowsOnceAfterLeavingAndReturning() {
        // Thirty older messages from Ben with created 1000 to 30000; together with the three in
        // the fixture that makes 33.
        locked { for (i in 1..30) messages.add(Store.Message().apply { id = nextId(); chatId = 61; userId = 2; text = "Old $i"; created = i * 1000L; read = true }) }
        chatTab().second.row(0)!!.performClick()
        // Building the activity from the started intent lets the test drive its lifecycle with
        // pause and resume.
        val screen = Robolectric.buildActivity(MessagingActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        val chat = screen.get()
        val list = chat.findViewById<RecyclerView>(R.id.messagingRecyclerView)
        // She scrolls back until both pages show.
        fun scrolledBack() = AppHarness.idleUntil { list.scrollToPosition(chat.adapter.itemCount - 1); chat.texts().size == 33 }
        assertTrue(scrolledBack())
        val history = chat.texts()
        val shown = chat.adapter.items[0]
        screen.pause().resume()
        // Compares by identity: the resume has reloaded once a new object sits at position 0.
        AppHarness.idleUntil { chat.adapter.items[0] !== shown }
        scrolledBack()
        // The same texts in the same order, so the older page was not added twice.
        assertEquals(history, chat.texts())
    }

    @Test
    fun failedDeleteIsShown() {
        val chat = openChat()
        locked { messages.removeIf { it.id == 72 } } // gone from the server meanwhile, as from her other device
        longPressAndDelete(chat.findViewById(R.id.messagingRecyclerView), chat.adapter.items.indexOfFirst { it.message?.id == 72 })
        until { ShadowToast.getTextOfLatestToast() != null }
        // The toast carries the HTTP status line of the failed delete.
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun heldMessageOfAFreeUserGoesOutAfterTheAd() {
        // Puts Anna's counter exactly at the free limit before she sends.
        locked { user(1).messageCounter = Store.FREE_MESSAGES }
        val ben = benOnline()
        val chat = openChat()
        chat.type("One more thing")
        until { chat.texts()[0] == "One more thing" }
        assertEquals(1, locked { user(1).messageCounter }) // held at the limit, counted from zero again after the ad
        // Ben receives the held message exactly once.
        assertEquals(1, ben.got.count { it.second.optString("message_text") == "One more thing" })
    }

    @Test
    fun emojiFromThePopupGoesIntoTheField() {
        val chat = openChat()
        chat.findViewById<View>(R.id.toggleEmojiBtn).performClick()
        // The soft keyboard comes up: the window reports it as its bottom inset.
        chat.window.decorView.dispatchApplyWindowInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 0, 0, 800)).build())
        idleFor(300)
        // The emoji popup is the latest popup window the application shows.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        idleFor(100)
        // Depth-first search for the first EmojiImageView in the popup's view tree.
        fun first(v: View): View? = v as? EmojiImageView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { first(g.getChildAt(it)) } }
        first(popup)!!.performClick()
        assertTrue(chat.findViewById<EditText>(R.id.messagingInputField).text.isNotEmpty())
    }

    @Test
    fun historyIsGroupedByDayAndARepeatedClientDataIsShownOnce() {
        // One day in milliseconds: 86,400,000.
        val day = 24 * 3600 * 1000L
        // Today at hour 12; the other fields keep their current values.
        val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis
        // Message 73 moves to yesterday noon, and the others to two days before noon plus their id
        // in ms, so their order follows id. Newest first, this gives message 73, a date row, then
        // the two older messages and their date row.
        locked { messages.forEach { it.created = if (it.id == 73) noon - day else noon - 2 * day + it.id } }
        val ben = benOnline()
        val chat = openChat()
        assertEquals(listOf(Type.IN_MESSAGE, Type.DATE, Type.OUT_MESSAGE, Type.IN_MESSAGE, Type.DATE), chat.adapter.items.map { it.type })

        ben.say("Today!", 7)
        // Same client_data 7 as "Today!", so this one must not show.
        ben.say("Again", 7)
        ben.say("Last", 8)
        until { chat.texts()[0] == "Last" }
        // The null is the date row between today's messages and yesterday's.
        assertEquals(listOf("Last", "Today!", null, "Great! Coffee this weekend?"), chat.adapter.items.take(4).map { it.message?.messageText })
        assertTrue("Again" !in chat.texts())
    }
}
