/*
 * Robolectric tests of the support ticket chat and the notifications list, driven through the real
 * views. The ticket test signs in a user, opens a second socket peer for support and opens the
 * first ticket from the tickets list. It then sends texts, gets a reply pushed by the peer and
 * reopens the screen, reading the adapter's items each time. The notifications test reaches its
 * list through the main screen's buttons. The signed-in service and the peer are kept in fields so
 * tearDown can stop them.
 */
package io.veldetro.software.brilic

import android.app.Service
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.veldetro.software.brilic.adapter.ChatMessagesAdapter
import io.veldetro.software.brilic.ui.NotificationActivity
import io.veldetro.software.brilic.ui.chat.TicketMessagingActivity
import io.veldetro.software.brilic.ui.profile.TicketsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TicketsAndNotificationsTest {
    private var service: Service? = null
    private var support: AppHarness.Peer? = null

    @Before
    fun setUp() { AppHarness.reset(); AppHarness.dropLocalReceivers() }

    @After
    fun tearDown() { service?.onDestroy(); support?.socket?.disconnect() }

    /**
     * Gives the view of the row at an adapter position, or null while that row is not laid out
     * yet; the tests wait on it with idleUntil.
     */
    private fun RecyclerView.row(pos: Int): View? = findViewHolderForAdapterPosition(pos)?.itemView

    @Test
    fun ticketConversationExchangesTextWithSupport() {
        support = AppHarness.Peer("token-support")
        service = AppHarness.signedIn(1, "token-anna").second
        val tickets = Robolectric.buildActivity(TicketsActivity::class.java).setup().get()
        val list = tickets.findViewById<RecyclerView>(R.id.recyclerView)
        AppHarness.idleUntil { list.row(0) != null }
        list.row(0)!!.performClick()
        // The click on the ticket row only records an intent, and the chat activity is built from
        // that intent.
        val screen = Robolectric.buildActivity(TicketMessagingActivity::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        val chat = screen.get()
        val messages = chat.findViewById<RecyclerView>(R.id.messagingRecyclerView)
        val adapter = messages.adapter as ChatMessagesAdapter
        // An item carries a chat message or a ticket message; items with neither are dropped, and
        // the list is newest first.
        fun texts() = adapter.items.mapNotNull { it.message?.messageText ?: it.ticketMessage?.messageText }
        /** She leaves the screen and comes back; it reloads page 1 in place of what it showed. */
        fun reopen() {
            // The wait below ends only when item 0 is a different object, not merely an equal one,
            // so it detects a reload.
            val shown = adapter.items[0]
            screen.pause().resume()
            AppHarness.idleUntil { adapter.items.firstOrNull().let { it != null && it !== shown } }
        }
        AppHarness.idleUntil { messages.row(1) != null }
        assertEquals(listOf("Hi Anna, please try a clip shorter than 30 seconds.", "Hello, my video does not upload."), texts())
        assertEquals("Support", chat.findViewById<TextView>(R.id.userName).text)
        // Her own ticket message offers no deletion: there is no call for it.
        assertFalse(messages.row(1)!!.performLongClick())

        reopen()
        fun send(text: String) {
            chat.findViewById<EditText>(R.id.messagingInputField).setText(text)
            chat.findViewById<View>(R.id.sendMessageBtn).performClick()
        }
        // The reply goes to recipient 1, the signed-in user, so the open chat has to show it.
        fun reply(text: String) = support!!.send("new_ticket_message", "ticket_id" to 81, "user_id" to 100, "recipient_id" to 1, "text" to text)
        fun supportGot(text: String) = support!!.got.any { it.second.optString("message_text", null) == text }
        // Two texts in a row each show at once, once; an empty send shows and sends nothing.
        for (text in listOf("It works now, thanks", "The sound too", "")) {
            send(text)
            // For the empty text the first item must still be "The sound too", the previous send,
            // so nothing was added.
            assertEquals(text.ifEmpty { "The sound too" }, texts().first())
            // Only non-empty texts are awaited on the support side; the check after the loop
            // confirms the empty one never arrived.
            if (text.isNotEmpty()) assertTrue(AppHarness.idleUntil { supportGot(text) })
        }
        reply("Glad to hear it")
        assertTrue(AppHarness.idleUntil { texts().firstOrNull() == "Glad to hear it" })
        val history = texts()
        // Only the three newest are checked; the texts from the first load follow them.
        assertEquals(listOf("Glad to hear it", "The sound too", "It works now, thanks"), history.take(3))
        assertFalse(supportGot(""))
        reopen() // it shows the same history
        assertEquals(history, texts())
    }

    @Test
    fun notificationsListShowsTheUsersNotificationsNewestFirst() {
        val (main, started) = AppHarness.signedIn(1, "token-anna")
        service = started
        main.findViewById<View>(R.id.chatBtn).performClick()
        AppHarness.idleUntil { main.findViewById<View>(R.id.notificationBtn) != null }
        main.findViewById<View>(R.id.notificationBtn).performClick()
        // The wait is needed because notificationBtn is found only after the click on chatBtn.
        val screen = AppHarness.nextActivity() as NotificationActivity
        val list = screen.findViewById<RecyclerView>(R.id.notificationRecycler)
        AppHarness.idleUntil { list.row(1) != null }
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(listOf("New like", "Welcome"), (0..1).map { list.row(it)!!.findViewById<TextView>(R.id.titleLabel).text.toString() })
    }
}
