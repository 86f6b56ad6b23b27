/*
 * Drives the profile detail screen under Robolectric against the server store, covering opening
 * from the feed or directly, paging between profiles, likes, the video page, report and block, and
 * the gift sheet. Each test starts from AppHarness.reset, edits server data through store, acts on
 * views, then polls with runUntil, because answers from the server arrive asynchronously. The open
 * helper waits until the name label is filled before a test may touch the screen. The listen
 * helper connects a second user's socket, so a test can check what the server pushes to that user.
 */
package io.veldetro.software.brilic

import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import io.veldetro.software.brilic.AppHarness.store
import io.veldetro.software.brilic.AppHarness.runUntil
import io.veldetro.software.brilic.ui.CreditPacksActivity
import io.veldetro.software.brilic.ui.GiftsFragment
import io.veldetro.software.brilic.ui.VideoPlayerActivity
import io.veldetro.software.brilic.ui.chat.MessagingActivity
import io.veldetro.software.brilic.ui.main.HomePageFragment
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Store

@RunWith(RobolectricTestRunner::class)
class ProfileDetailTest {
    @Before
    fun setUp() = AppHarness.reset()

    /** The first payloads of [event] the server sends to another user's socket. */
    private fun listen(id: Int, token: String, event: String) = mutableListOf<Any?>().also { got ->
        AppHarness.socketAs(id, token).on(event) { got.add(it.firstOrNull()) }
    }

    /**
     * Builds and sets up the activity from the given intent, then waits until the name label is
     * not empty. Later clicks need a loaded profile.
     */
    private fun open(intent: Intent?) = Robolectric.buildActivity(ProfileDetailActivity::class.java, intent).setup().get().also { p -> runUntil { p.name().isNotEmpty() } }

    /** anna, logged in, opens [userId]'s profile alone (as from the top users strip). */
    private fun profile(userId: Int) = AppHarness.openMainLive(1, "token-anna").get().let {
        // Only USER_ID is passed, with no USER_OFFSET, so the screen loads this one user.
        open(Intent(it, ProfileDetailActivity::class.java).putExtra(ProfileDetailActivity.USER_ID, userId))
    }

    private fun ProfileDetailActivity.name() = findViewById<TextView>(R.id.profileNameSurname).text.toString()
    private fun ProfileDetailActivity.click(id: Int) = findViewById<View>(id).performClick()

    /** Opens the gift sheet; its grid once the gifts are in. */
    private fun ProfileDetailActivity.gifts(): RecyclerView {
        // Looks the sheet up again on each call. Before the click it is absent, and the cast to a
        // nullable type yields null rather than throwing.
        fun sheet() = supportFragmentManager.findFragmentByTag("GiftsFragment") as GiftsFragment?
        click(R.id.sendGiftBtm)
        // Three waits in order: the sheet's view exists, its progress bar is gone, and the first
        // grid row is bound. Only then can a test read or tap positions.
        runUntil { sheet()?.view != null }
        runUntil { sheet()!!.requireView().findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return sheet()!!.requireView().findViewById<RecyclerView>(R.id.giftsList).also { l -> runUntil { l.findViewHolderForAdapterPosition(0) != null } }
    }

    /**
     * Throws if the row at that position is not bound yet, so callers wait for binding first.
     */
    private fun RecyclerView.tap(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun profilesPageFromTheFeedAndALikeReachesTheLikedUserLive() {
        // Gives user 4 a video and thumbnail, so that profile gets a video page, which the pager
        // step below relies on.
        store { it.user(4).video = "ben_video.mp4"; it.user(4).videoThumb = "ben_video_thumb.png" }
        // Collects what user 4's own socket receives for was_liked, so the like can be seen
        // arriving at the liked user.
        val liked = listen(4, "token-david", "was_liked")
        val home = AppHarness.openMainLive(1, "token-anna").get().supportFragmentManager.findFragmentById(R.id.mainContainer) as HomePageFragment
        val grid = home.requireView().findViewById<RecyclerView>(R.id.discoverRecyclerView)
        runUntil { grid.findViewHolderForAdapterPosition(0) != null }
        grid.tap(0)
        // The feed tap started the profile screen. Here that started intent is built into a real
        // activity.
        val p = open(AppHarness.started(ProfileDetailActivity::class.java))
        assertEquals("Ben, 36", p.name())
        // Ben's like button starts selected, so anna's like of user 2 already exists in the store.
        assertTrue(p.findViewById<View>(R.id.likeBtn).isSelected)
        p.click(R.id.goNextProfileBtn)
        assertTrue(runUntil { p.name() == "David, 45" })
        p.click(R.id.likeBtn)
        assertTrue(runUntil { liked.isNotEmpty() })
        assertTrue(p.findViewById<View>(R.id.likeBtn).isSelected)
        // The like is checked both ways: the socket event reached user 4, and the store holds a
        // like from 1 to 4.
        assertTrue(store { s -> s.likes.any { it.from == 1 && it.to == 4 } })
        // un-liked, and Back at once: the answer stays with david's profile
        store { p.click(R.id.likeBtn); p.click(R.id.goBackProfileBtn) }
        assertEquals("Ben, 36", p.name())
        // The un-like still lands on the server even though the screen has moved to ben.
        assertTrue(runUntil { store { s -> s.likes.none { it.from == 1 && it.to == 4 } } })
        // For 3000 ms ben's button never turns unselected, which shows the late answer about david
        // does not touch ben's button.
        assertFalse(runUntil(3000) { !p.findViewById<View>(R.id.likeBtn).isSelected })
        p.click(R.id.goNextProfileBtn)
        assertTrue(runUntil { p.name() == "David, 45" })
        assertFalse(p.findViewById<View>(R.id.likeBtn).isSelected)
        // his video plays his own
        val pager = p.findViewById<ViewPager>(R.id.viewPager)
        // Jumps to the last page, the video page, without animation. Then it waits until some
        // child's left edge equals the pager's scrollX, meaning that page is the one on screen,
        // and clicks it.
        pager.setCurrentItem(pager.adapter!!.count - 1, false)
        runUntil { (0 until pager.childCount).any { pager.getChildAt(it).left == pager.scrollX } }
        (0 until pager.childCount).map { pager.getChildAt(it) }.single { it.left == pager.scrollX }.performClick()
        // The player intent carries owner id 4, so the video is david's own and not the previous
        // profile's.
        assertEquals(4, AppHarness.started(VideoPlayerActivity::class.java)!!.getIntExtra("io.veldetro.software.brilic.ui.VIDEO_OWNER_ID", 0))
        // past the last profile the next page is empty, then one fails: david stays, and can be liked and chatted with
        p.click(R.id.goNextProfileBtn)
        // Next turns clickable again once the empty page has come back, and the name stays David.
        assertTrue(runUntil { p.findViewById<View>(R.id.goNextProfileBtn).isClickable })
        assertEquals("David, 45", p.name())
        p.click(R.id.likeBtn)
        // Clearing anna's tokens makes the next page request fail on the server. The screen must
        // keep david usable afterwards.
        store { it.user(1).tokens.clear() }
        p.click(R.id.goNextProfileBtn)
        // Like becomes clickable again after the failed request, so the failure did not leave the
        // screen locked.
        assertTrue(runUntil { p.findViewById<View>(R.id.likeBtn).isClickable })
        p.click(R.id.createChat)
        // The chat is opened with CHAT_ID 4, david's user id.
        assertEquals(4, AppHarness.started(MessagingActivity::class.java)!!.getIntExtra("io.veldetro.software.brilic.ui.chat.CHAT_ID", 0))
    }

    @Test
    fun nextWaitsForTheFirstPage() {
        val main = AppHarness.openMainLive(1, "token-anna").get()
        // Unlike the profile helper, this intent starts at USER_OFFSET 0 of user 2, so the screen
        // pages through a list and Next is live.
        val intent = Intent(main, ProfileDetailActivity::class.java).putExtra(ProfileDetailActivity.USER_ID, 2).putExtra(ProfileDetailActivity.USER_OFFSET, 0)
        // a tap on next while the first page is still on its way
        val p = store {
            // The whole build and the touches run inside store, so the tap on Next lands before
            // the first page has been answered.
            Robolectric.buildActivity(ProfileDetailActivity::class.java, intent).setup().get().also {
                val next = it.findViewById<View>(R.id.goNextProfileBtn)
                for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                    // A real DOWN and UP touch pair at the button's centre goes through
                    // dispatchTouchEvent, not performClick, so the view's own enabled and
                    // clickable state decides whether the tap counts.
                    next.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, next.width / 2f, next.height / 2f, 0))
                AppHarness.idleUntil { true }
            }
        }
        assertTrue(runUntil { p.name().isNotEmpty() })
        // Idles the full 1500 ms, because the condition is never true, giving any delayed Next
        // effect time to show. The name must still be Ben.
        AppHarness.idleUntil(1500) { false }
        assertEquals("Ben, 36", p.name())
    }

    @Test
    fun reportAndBlockFromTheProfileMenu() {
        // her birthday is still ahead this year
        store { it.user(3).birthday = java.time.LocalDate.now().minusYears(30).plusDays(1).toString() }
        val p = profile(3)
        assertEquals("Clara, 29", p.name())
        p.click(R.id.flagUserBtn)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.complainUser).performClick()
        // The report dialog is replaced by one titled "Report sent" only after the server answers,
        // so this polls the latest dialog.
        assertTrue(runUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.titleLabel)?.text?.toString() == "Report sent" })
        assertTrue(store { s -> s.reports.any { it.from == 1 && it.to == 3 } })
        p.click(R.id.flagUserBtn)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.blockUser).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast() == "User blocked" })
        assertTrue(store { it.blockedEither(1, 3) })
    }

    @Test
    fun giftSheetListsTheRecipientsGiftsAndASentGiftLowersTheBalance() {
        // a gift the server sends without a gender must not empty the sheet
        store { s -> s.gifts.add(Store.Gift().also { it.id = 7; it.image = "gift_rose.png"; it.title = "Odd"; it.price = 1.0 }) }
        // Watches ben's own socket for gift_received, so the send is seen at the recipient.
        val received = listen(2, "token-ben", "gift_received")
        val p = profile(2)
        val list = p.gifts()
        // ben is male: rose and heart (both), watch and cap (male); not the female ones nor the one without a gender
        assertEquals(listOf("10.0", "100.0", "30.0", "5.0"), (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.giftPriceLabel).text.toString()
        })
        // Position 1 is the 100.0 gift. Anna's balance goes from 500 to 400 on the server.
        list.tap(1)
        assertTrue(runUntil { received.isNotEmpty() })
        assertEquals(400, store { it.user(1).balance })
        // The gifts list the activity resolves by id ends with 2 items after the send.
        assertTrue(runUntil { p.findViewById<RecyclerView>(R.id.giftsList).adapter!!.itemCount == 2 })
    }

    @Test
    fun aShortBalanceOpensCreditPacksInsteadOfSending() {
        // The server and, through login, the app both start with a balance of 20.
        store { it.user(1).balance = 20 }
        val p = profile(2)
        // short by the app's own count: the watch (100)
        p.gifts().tap(1)
        assertNotNull(AppHarness.started(CreditPacksActivity::class.java))
        // short only by the server's count (spent elsewhere meanwhile): the rose (10)
        store { it.user(1).balance = 0 }
        p.gifts().tap(0)
        assertNotNull(AppHarness.started(CreditPacksActivity::class.java))
        // Ben ends with exactly one gift in the store, so neither short tap produced a sent gift.
        assertEquals(1, store { it.user(2).gifts.size })
    }
}
