package io.veldetro.software.brilic

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.veldetro.software.brilic.ui.CreditPacksActivity
import io.veldetro.software.brilic.ui.GiftsFragment
import io.veldetro.software.brilic.ui.main.HomePageFragment
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Store
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfileDetailTest {
    private val sockets = mutableListOf<com.github.nkzawa.socketio.client.Socket>()

    @Before
    fun setUp() = AppHarness.reset()

    @After
    fun tearDown() = sockets.forEach { it.disconnect() }

    /** Waits with the main looper's clock running, so layout passes happen too. */
    private fun until(done: () -> Boolean) = AppHarness.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    private fun <T> server(read: (Store) -> T) = synchronized(StubServer.state()) { read(StubServer.state()) }

    /** Records the events named [event] that the server sends to another user's socket. */
    private fun listen(id: Int, token: String, event: String) = mutableListOf<Any?>().also { got ->
        sockets.add(AppHarness.socketAs(id, token).also { s -> s.on(event) { got.add(it.firstOrNull()) } })
    }

    /** anna, logged in, opens [userId]'s profile alone (as from the top users strip). */
    private fun profile(userId: Int): ProfileDetailActivity {
        AppHarness.openMain(1, "token-anna")
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProfileDetailActivity::class.java)
            .putExtra(ProfileDetailActivity.USER_ID, userId)
        return Robolectric.buildActivity(ProfileDetailActivity::class.java, intent).setup().get().also { p ->
            until { p.name().isNotEmpty() }
        }
    }

    private fun ProfileDetailActivity.name() = findViewById<TextView>(R.id.profileNameSurname).text.toString()

    private fun ProfileDetailActivity.gifts(): RecyclerView {
        fun sheet() = supportFragmentManager.findFragmentByTag("GiftsFragment") as GiftsFragment?
        // the server holds the gift list until the sheet is on screen, as a network slower than one frame does
        server { findViewById<View>(R.id.sendGiftBtm).performClick(); until { sheet()?.view?.isAttachedToWindow == true } }
        until { sheet()!!.requireView().findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return sheet()!!.requireView().findViewById(R.id.giftsList)
    }

    @Test
    fun profilesPageFromTheFeedAndALikeReachesTheLikedUserLive() {
        val liked = listen(4, "token-david", "was_liked")
        val main = AppHarness.openMain(1, "token-anna").get()
        val home = main.supportFragmentManager.findFragmentById(R.id.mainContainer) as HomePageFragment
        val grid = home.requireView().findViewById<RecyclerView>(R.id.discoverRecyclerView)
        until { grid.findViewHolderForAdapterPosition(0) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = AppHarness.started(ProfileDetailActivity::class.java)
        val p = Robolectric.buildActivity(ProfileDetailActivity::class.java, intent).setup().get()
        assertTrue(until { p.name() == "Ben, 36" })
        assertTrue(p.findViewById<View>(R.id.likeBtn).isSelected)
        p.findViewById<View>(R.id.goNextProfileBtn).performClick()
        assertTrue(until { p.name() == "David, 45" })
        p.findViewById<View>(R.id.likeBtn).performClick()
        assertTrue(until { liked.isNotEmpty() })
        assertTrue(p.findViewById<View>(R.id.likeBtn).isSelected)
        assertTrue(server { s -> s.likes.any { it.from == 1 && it.to == 4 } })
        p.findViewById<View>(R.id.goBackProfileBtn).performClick()
        assertEquals("Ben, 36", p.name())
    }

    @Test
    fun reportAndBlockFromTheProfileMenu() {
        val p = profile(3)
        p.findViewById<View>(R.id.flagUserBtn).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.complainUser).performClick()
        assertTrue(until { server { s -> s.reports.any { it.from == 1 && it.to == 3 } } })
        assertTrue(until { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.titleLabel)?.text?.toString() == "Report sent" })
        p.findViewById<View>(R.id.flagUserBtn).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.blockUser).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "User blocked" })
        assertTrue(server { s -> s.blockedEither(1, 3) })
    }

    @Test
    fun giftSheetListsTheRecipientsGiftsAndASentGiftLowersTheBalance() {
        // a gift the server sends without a gender must not empty the sheet
        server { s -> s.gifts.add(Store.Gift().also { it.id = 7; it.image = "gift_rose.png"; it.title = "Odd"; it.price = 1.0 }) }
        val received = listen(2, "token-ben", "gift_received")
        val p = profile(2)
        val list = p.gifts()
        until { list.findViewHolderForAdapterPosition(0) != null }
        // ben is male: rose and heart (both), watch and cap (male); no female gifts, nor the one without a gender
        assertEquals(listOf("10.0", "100.0", "30.0", "5.0"), (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.giftPriceLabel).text.toString()
        })
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(until { received.isNotEmpty() })
        assertEquals(400, server { s -> s.user(1).balance })
        assertTrue(until { p.findViewById<RecyclerView>(R.id.giftsList).adapter!!.itemCount == 2 })
    }

    @Test
    fun aShortBalanceOpensCreditPacksInsteadOfSending() {
        server { s -> s.user(1).balance = 20 }
        val p = profile(2)
        // short by the app's own count: the watch (100)
        p.gifts().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(AppHarness.started(CreditPacksActivity::class.java) != null)
        // short only by the server's count (spent elsewhere meanwhile): the rose (10)
        server { s -> s.user(1).balance = 0 }
        p.gifts().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(AppHarness.started(CreditPacksActivity::class.java) != null)
        assertEquals(1, server { s -> s.user(2).gifts.size })
    }
}
