/*
 * Robolectric tests cover the home feed fragment inside the live main activity against the stub
 * server. They check the paged discover grid and its ad slots, the top-users strip, live online
 * dots driven by another user's socket, the filter sheet and the place search. Extra members and
 * server-side changes go through AppHarness.store, and small extension helpers find views in the
 * fragment's current view. Two tests use crashes, which captures exceptions that reach the main
 * thread's uncaught handler when a reply arrives after the screen is gone.
 */
package io.veldetro.software.brilic

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.veldetro.software.brilic.AppHarness.runUntil
import io.veldetro.software.brilic.adapter.HomeDiscoverAdapter
import io.veldetro.software.brilic.adapter.HomeTopUserAdapter
import io.veldetro.software.brilic.ui.main.HomePageFragment
import io.veldetro.software.brilic.ui.main.TopUsersActivity
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity.Companion.USER_ID
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity.Companion.USER_OFFSET
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.Store

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    @Before
    fun setUp() = AppHarness.reset()

    /** [n] more members of [gender], aged 30, in Hamburg: P0, P1, ... */
    private fun addPeople(n: Int, gender: String) = AppHarness.store { s ->
        repeat(n) { s.users.add(Store.User().apply { id = 500 + it; name = "P$it"; birthday = "1996-01-01"; this.gender = gender; placeId = "region-hamburg" }) }
    }

    /**
     * Waits until the grid has names, the top strip holds more than one user and no refresh is
     * running; the wait's result is not asserted here.
     */
    private fun home(id: Int, token: String) = (AppHarness.openMainLive(id, token).get().supportFragmentManager.findFragmentById(R.id.mainContainer) as HomePageFragment).also { h ->
        runUntil { h.names().isNotEmpty() && h.top().itemCount > 1 && !h.v<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
    }

    /**
     * requireView throws once the fragment's view is gone.
     */
    private fun <T : View> HomePageFragment.v(id: Int): T = requireView().findViewById(id)
    private fun HomePageFragment.grid() = v<RecyclerView>(R.id.discoverRecyclerView)
    /**
     * Ad slots are null entries in users, so they show up here as null names.
     */
    private fun HomePageFragment.names() = (grid().adapter as HomeDiscoverAdapter).users.map { it?.name }
    private fun HomePageFragment.top() = v<RecyclerView>(R.id.topUserRecyclerView).adapter as HomeTopUserAdapter
    /**
     * Needs the named tile laid out; otherwise the !! fails.
     */
    private fun HomePageFragment.tile(name: String) = grid().findViewHolderForAdapterPosition(names().indexOf(name))!!.itemView
    /**
     * The latest intent the harness saw for ProfileDetailActivity; it fails if there is none.
     */
    private fun opened() = AppHarness.started(ProfileDetailActivity::class.java)!!
    private fun HomePageFragment.loading() = v<View>(R.id.loadMoreProgress).visibility == View.VISIBLE

    /** Scrolls the feed down to its end; whether that asked for a page (then waits for it). */
    private fun HomePageFragment.scrollToEnd(): Boolean {
        val scroll = v<NestedScrollView>(R.id.nestedScrollView)
        // Going back to the top first makes the scroll to the bottom a real change, even when the
        // feed already sat at its end.
        scroll.scrollTo(0, 0)
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        // The result is read right after the scroll, before waiting for the load and for both
        // views' layouts to finish.
        return loading().also { runUntil { !loading() && !grid().isLayoutRequested && !scroll.isLayoutRequested } }
    }

    /**
     * Keeps scrolling until a scroll no longer starts a load, then returns all names.
     */
    private fun HomePageFragment.pageToEnd() = run { while (scrollToEnd()) Unit; names() }

    /** What [run] let escape to the main thread's uncaught handler, which on a device ends the app. */
    private fun crashes(run: () -> Unit): List<Throwable> {
        val thread = Thread.currentThread()
        val before = thread.uncaughtExceptionHandler
        val got = mutableListOf<Throwable>()
        // Swaps in a collecting handler and restores the previous one in finally, even when run
        // throws.
        thread.setUncaughtExceptionHandler { _, e -> got.add(e) }
        try { run() } finally { thread.uncaughtExceptionHandler = before }
        return got
    }

    @Test
    fun feedShowsThePeopleOnlineLiveAndTopUsersOpenTheirProfiles() {
        addPeople(5, "female")
        // Signed in as Ben, user 2.
        val home = home(2, "token-ben")
        // ben is subscribed: no ad slots in his feed, not even at 6
        assertEquals(listOf("Anna", "Clara", "Elena", "P0", "P1", "P2", "P3", "P4"), home.names())
        // View type 1 marks an ad slot.
        assertTrue((0 until 8).none { home.grid().adapter!!.getItemViewType(it) == 1 })
        val elena = AppHarness.socketAs(5, "token-elena")
        // Elena, user 5, joins on her own socket, and her tile's status view turns selected.
        elena.emit("join")
        assertTrue(runUntil { home.tile("Elena").findViewById<View>(R.id.itemProfileStatus).isSelected })
        elena.disconnect()
        assertTrue(runUntil { !home.tile("Elena").findViewById<View>(R.id.itemProfileStatus).isSelected })

        home.tile("Clara").performClick()
        // Clara is user 3, and offset 1 is her position in the grid after Anna at 0.
        assertEquals(listOf(3, 1), opened().let { listOf(it.getIntExtra(USER_ID, 0), it.getIntExtra(USER_OFFSET, -1)) })
        // the strip: ben himself, then the top users; one opens her profile alone
        assertEquals(listOf("Ben", "Clara"), home.top().users.map { it.name }.take(2))
        home.v<RecyclerView>(R.id.topUserRecyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // A profile opened from the strip carries no offset extra.
        assertEquals(listOf(3, false), opened().let { listOf(it.getIntExtra(USER_ID, 0), it.hasExtra(USER_OFFSET)) })
        home.v<View>(R.id.allTopUsersText).performClick()
        val grid = Robolectric.buildActivity(TopUsersActivity::class.java, AppHarness.started(TopUsersActivity::class.java)).setup().get()
            .findViewById<RecyclerView>(R.id.topUsersRecyclerView)
        // Waits until at least two tiles are laid out, then opens the first.
        runUntil { grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(3, opened().getIntExtra(USER_ID, 0))
    }

    @Test
    fun feedPagesToItsEndWithAdSlotsAndTheFilterSheetReloadsIt() {
        addPeople(40, "male")
        val home = home(1, "token-anna")
        // anna is not subscribed: full-row ad slots at 6 and 17 on page 1, then at 34; 42 people in 3 pages
        assertEquals(22, home.names().size)
        val all = home.pageToEnd()
        assertEquals(listOf(6, 17, 34), all.indices.filter { home.grid().adapter!!.getItemViewType(it) == 1 })
        // 42 distinct names among the 45 entries means no person appears twice across pages.
        assertEquals(42, all.filterNotNull().distinct().size)
        // Position 5 is a person tile with span 1; the ad slot at 6 spans 2.
        assertEquals(listOf(1, 2), listOf(5, 6).map { (home.grid().layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(it) })
        // Past the last page, a scroll to the end asks for nothing.
        assertFalse(home.scrollToEnd())
        // a pull reloads page 1 as the server holds it now
        AppHarness.store { it.user(500).name = "Paul" }
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(home.v<View>(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(runUntil { home.names().indexOf("Paul") == 2 })

        // filter sheet: the upper age thumb dragged from 45 to 30, either gender, save
        home.pageToEnd()
        home.v<View>(R.id.findSearchFilterBtn).performClick()
        // The seek bar must be measured, because the touch positions below are derived from its
        // width.
        runUntil { home.childFragmentManager.findFragmentByTag("SearchFilter")?.view?.findViewById<View>(R.id.searchFilterRangeSeekBar)?.width ?: 0 > 0 }
        val sheet = home.childFragmentManager.findFragmentByTag("SearchFilter")!!.requireView()
        val bar = sheet.findViewById<View>(R.id.searchFilterRangeSeekBar)
        val start = bar.paddingLeft + 10 * bar.resources.displayMetrics.density
        for ((action, age) in listOf(MotionEvent.ACTION_DOWN to 45, MotionEvent.ACTION_MOVE to 30, MotionEvent.ACTION_UP to 30)) {
            // Maps an age in 18..100 onto the track between the two insets. For example, with
            // width 830, no padding and density 1: start 10, track 810, so age 45 gives 10 + 810 *
            // 27 / 82 ≈ 276.7.
            val x = start + (bar.width - bar.paddingRight - start - (start - bar.paddingLeft)) * (age - 18) / (100 - 18)
            bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, bar.height / 2f, 0))
        }
        sheet.findViewById<View>(R.id.wantBoth).performClick()
        sheet.findViewById<View>(R.id.searchFilterSaveBtn).performClick()
        // 25-30, either gender: clara and the 40 (ben, david, elena are older, felix younger and blocked); paging starts over
        assertTrue(runUntil { home.names().firstOrNull() == "Clara" })
        assertEquals(41, home.pageToEnd().filterNotNull().size)
        // The lower bound keeps 25, the upper becomes 30, and gender "both" is stored on the
        // server.
        assertEquals(listOf(25, 30, "both"), AppHarness.store { listOf(it.user(1).minAge, it.user(1).maxAge, it.user(1).prefGender) })
    }

    @Test
    fun scrollsWhileAPageLoadsAskForItOnce() {
        addPeople(40, "male")
        val home = home(1, "token-anna")
        val scroll = home.v<NestedScrollView>(R.id.nestedScrollView)
        // Both scrolls run inside one AppHarness.store block, one right after the other, before
        // the test waits for the load.
        AppHarness.store { repeat(2) { scroll.scrollTo(0, 0); scroll.scrollTo(0, scroll.getChildAt(0).height) } }
        runUntil { !home.loading() }
        // A condition that never holds, so this only lets 1500 pass for any late second request.
        AppHarness.idleUntil(1500) { false }
        // 40 people means exactly two pages of 20, so page 2 was added once.
        assertEquals(40, home.names().filterNotNull().size)
    }

    @Test
    fun aPageThatFailedIsAskedForAgain() {
        addPeople(40, "male")
        val home = home(1, "token-anna")
        // the session expires and comes back
        val tokens = AppHarness.store { it.user(1).tokens.toList().also { _ -> it.user(1).tokens.clear() } }
        // The load starts but fails without a valid token.
        assertTrue(home.scrollToEnd())
        AppHarness.store { it.user(1).tokens.addAll(tokens) }
        // With the tokens back, the same page is asked for again; 40 people are pages 1 and 2.
        assertTrue(home.scrollToEnd())
        assertEquals(40, home.names().filterNotNull().size)
    }

    @Test
    fun homeLeftAndOpenedAgainListensOnce() {
        // Clears local receivers so only this test's registrations are counted.
        AppHarness.dropLocalReceivers()
        val main = home(1, "token-anna").requireActivity()
        main.findViewById<View>(R.id.likesBtn).performClick()
        runUntil { main.supportFragmentManager.findFragmentById(R.id.mainContainer) !is HomePageFragment }
        main.findViewById<View>(R.id.homeBtn).performClick()
        runUntil { (main.supportFragmentManager.findFragmentById(R.id.mainContainer) as? HomePageFragment)?.view != null }
        // Reads LocalBroadcastManager's private mActions map, which goes from action to receiver
        // list.
        val actions = androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java.getDeclaredField("mActions").apply { isAccessible = true }
            .get(androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main)) as Map<*, *>
        // After the home screen was shown twice, "search_filter_apply" has exactly one receiver.
        assertEquals(1, (actions["search_filter_apply"] as List<*>).size)
    }

    @Test
    fun aPlaceFoundAfterHomeWasLeftIsDropped() {
        val home = home(1, "token-anna")
        val main = home.requireActivity()
        home.v<View>(R.id.searchHeader).performClick()
        home.v<EditText>(R.id.searchPlaceEditText).setText("Madr")
        val places = home.v<RecyclerView>(R.id.findRecycler)
        assertTrue(runUntil { places.findViewHolderForAdapterPosition(0) != null })
        assertEquals(emptyList<Throwable>(), crashes {
            AppHarness.store {
                places.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
                main.findViewById<View>(R.id.likesBtn).performClick()
                // Picks the place and leaves home in the same block, then waits until the
                // fragment's view is gone.
                AppHarness.idleUntil { home.view == null }
            }
            // Gives the late place reply 2000 to arrive; crashes must stay empty.
            AppHarness.idleUntil(2000) { false }
        })
    }

    @Test
    fun aFilterSavedAsTheAppClosesIsDropped() {
        val screen = AppHarness.openMainLive(1, "token-anna")
        val home = screen.get().supportFragmentManager.findFragmentById(R.id.mainContainer) as HomePageFragment
        runUntil { home.names().isNotEmpty() }
        home.v<View>(R.id.findSearchFilterBtn).performClick()
        runUntil { home.childFragmentManager.findFragmentByTag("SearchFilter")?.view != null }
        val save = home.childFragmentManager.findFragmentByTag("SearchFilter")!!.requireView().findViewById<View>(R.id.searchFilterSaveBtn)
        assertEquals(emptyList<Throwable>(), crashes {
            AppHarness.store {
                save.performClick()
                // The filter save is followed at once by tearing down the main activity.
                screen.pause().stop().destroy()
            }
            AppHarness.idleUntil(2000) { false }
        })
    }

    @Test
    fun regionSearchShowsThePlaceAndClearingRestoresTheFeed() {
        val home = home(1, "token-anna")
        // Anna's unfiltered feed holds Ben and David.
        assertEquals(listOf("Ben", "David"), home.names())
        // a tap on the header row "Search by place"
        val header = home.v<View>(R.id.searchHeader)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A real down and up at the header's centre, rather than performClick.
            header.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, header.width / 2f, header.height / 2f, 0))
        runUntil { home.v<View>(R.id.searchContainer).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, home.v<View>(R.id.searchContainer).visibility)
        val field = home.v<EditText>(R.id.searchPlaceEditText)
        field.setText("Madr")
        val places = home.v<RecyclerView>(R.id.findRecycler)
        assertTrue(runUntil { places.findViewHolderForAdapterPosition(0) != null })
        places.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Madrid, Spain: elena
        assertTrue(runUntil { home.names() == listOf("Elena") })
        field.setText("")
        // Emptying the field brings back the unfiltered feed.
        assertTrue(runUntil { home.names() == listOf("Ben", "David") })
    }
}
