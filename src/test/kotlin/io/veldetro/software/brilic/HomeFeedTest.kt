package io.veldetro.software.brilic

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import io.veldetro.software.brilic.adapter.HomeDiscoverAdapter
import io.veldetro.software.brilic.adapter.HomeTopUserAdapter
import io.veldetro.software.brilic.ui.main.HomePageFragment
import io.veldetro.software.brilic.ui.main.SearchFilterFragment
import io.veldetro.software.brilic.ui.main.TopUsersActivity
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.Store
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    private val sockets = mutableListOf<com.github.nkzawa.socketio.client.Socket>()

    @Before
    fun setUp() = AppHarness.reset()

    @After
    fun tearDown() = sockets.forEach { it.disconnect() }

    /** [n] more members of [gender], aged 30, in Hamburg. */
    private fun addPeople(n: Int, gender: String) = synchronized(StubServer.state()) {
        repeat(n) { i ->
            StubServer.state().users.add(Store.User().also {
                it.id = 500 + i; it.name = "P$i"; it.birthday = "1996-01-01"; it.gender = gender; it.placeId = "region-hamburg"
            })
        }
    }

    /** Lets the main looper's clock run, so layout passes and animations happen. */
    private fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun until(done: () -> Boolean) = AppHarness.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    private fun home(id: Int, token: String): HomePageFragment {
        val main = AppHarness.openMain(id, token).get()
        val home = main.supportFragmentManager.findFragmentById(R.id.mainContainer) as HomePageFragment
        until { home.people().isNotEmpty() && home.top().users.size > 1 && !home.v<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        return home
    }

    private fun <T : View> HomePageFragment.v(id: Int): T = requireView().findViewById(id)
    private fun HomePageFragment.grid() = v<RecyclerView>(R.id.discoverRecyclerView)
    private fun HomePageFragment.people() = (grid().adapter as HomeDiscoverAdapter).users
    private fun HomePageFragment.names() = people().map { it?.name }
    private fun HomePageFragment.top() = v<RecyclerView>(R.id.topUserRecyclerView).adapter as HomeTopUserAdapter
    private fun HomePageFragment.tile(name: String) = grid().findViewHolderForAdapterPosition(names().indexOf(name))!!.itemView

    /** Scrolls the feed to its end and waits for any page it asks for; whether a page was asked for. */
    private fun HomePageFragment.scrollToEnd(): Boolean {
        val scroll = v<NestedScrollView>(R.id.nestedScrollView)
        scroll.scrollTo(0, 0)
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        val asked = v<View>(R.id.loadMoreProgress).visibility == View.VISIBLE
        until { v<View>(R.id.loadMoreProgress).visibility != View.VISIBLE }
        settle()
        return asked
    }

    private fun HomePageFragment.pageToEnd(): List<String?> {
        while (scrollToEnd()) Unit
        return names()
    }

    /** The filter sheet as a user works it: the upper age thumb dragged to [maxAge], a gender option, save. */
    private fun HomePageFragment.filter(fromMaxAge: Int, maxAge: Int, gender: Int) {
        v<View>(R.id.findSearchFilterBtn).performClick()
        until { childFragmentManager.findFragmentByTag("SearchFilter")?.view?.findViewById<View>(R.id.searchFilterRangeSeekBar)?.width ?: 0 > 0 }
        val sheet = childFragmentManager.findFragmentByTag("SearchFilter") as SearchFilterFragment
        val bar = sheet.requireView().findViewById<CrystalRangeSeekbar>(R.id.searchFilterRangeSeekBar)
        val r = 10 * bar.resources.displayMetrics.density
        val start = bar.paddingLeft + r
        fun x(age: Int) = start + (bar.width - bar.paddingRight - r - start) * (age - 18) / (100 - 18)
        for ((action, age) in listOf(MotionEvent.ACTION_DOWN to fromMaxAge, MotionEvent.ACTION_MOVE to maxAge, MotionEvent.ACTION_UP to maxAge)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x(age), bar.height / 2f, 0))
        }
        sheet.requireView().findViewById<View>(gender).performClick()
        sheet.requireView().findViewById<View>(R.id.searchFilterSaveBtn).performClick()
        until { !sheet.isAdded && !v<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
    }

    @Test
    fun feedShowsThePeopleOnlineLiveAndTopUsersOpenTheirProfiles() {
        addPeople(5, "female")
        val home = home(2, "token-ben")
        // ben is subscribed: his feed holds no ad slots, not even at 6
        assertEquals(listOf("Anna", "Clara", "Elena", "P0", "P1", "P2", "P3", "P4"), home.names())
        assertTrue((0 until 8).none { home.grid().adapter!!.getItemViewType(it) == 1 })
        val elena = AppHarness.socketAs(5, "token-elena").also { sockets.add(it) }
        elena.emit("join")
        assertTrue(until { home.tile("Elena").findViewById<View>(R.id.itemProfileStatus).isSelected })
        elena.disconnect()
        assertTrue(until { !home.tile("Elena").findViewById<View>(R.id.itemProfileStatus).isSelected })

        home.tile("Clara").performClick()
        val fromFeed = AppHarness.started(ProfileDetailActivity::class.java)!!
        assertEquals(3, fromFeed.getIntExtra(ProfileDetailActivity.USER_ID, 0))
        assertEquals(1, fromFeed.getIntExtra(ProfileDetailActivity.USER_OFFSET, -1))
        // the strip: ben himself first, then the top users; a top user opens her profile alone
        assertEquals(listOf("Ben", "Clara"), home.top().users.map { it.name }.take(2))
        home.v<RecyclerView>(R.id.topUserRecyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val fromStrip = AppHarness.started(ProfileDetailActivity::class.java)!!
        assertEquals(3, fromStrip.getIntExtra(ProfileDetailActivity.USER_ID, 0))
        assertFalse(fromStrip.hasExtra(ProfileDetailActivity.USER_OFFSET))
        home.v<View>(R.id.allTopUsersText).performClick()
        val all = Robolectric.buildActivity(TopUsersActivity::class.java, AppHarness.started(TopUsersActivity::class.java)).setup().get()
        val grid = all.findViewById<RecyclerView>(R.id.topUsersRecyclerView)
        until { grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(3, AppHarness.started(ProfileDetailActivity::class.java)!!.getIntExtra(ProfileDetailActivity.USER_ID, 0))
    }

    @Test
    fun feedPagesToItsEndWithAdSlotsAndAFilterRestartsThePaging() {
        addPeople(40, "male")
        val home = home(1, "token-anna")
        // anna is not subscribed: ad slots sit at 6 and 17 on page 1, then at 34
        assertEquals(22, home.names().size)
        val all = home.pageToEnd()
        assertEquals(listOf(6, 17, 34), all.indices.filter { home.grid().adapter!!.getItemViewType(it) == 1 })
        assertEquals(42, all.filterNotNull().distinct().size)
        assertFalse(home.scrollToEnd())
        val spans = (home.grid().layoutManager as GridLayoutManager).spanSizeLookup
        assertEquals(listOf(1, 2, 1), listOf(5, 6, 7).map { spans.getSpanSize(it) })

        // a pull reloads page 1 with what the server holds now
        synchronized(StubServer.state()) { StubServer.state().user(500).name = "Paul" }
        val swipe = home.v<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(until { home.names().indexOf("Paul") == 2 })

        // the filter (both genders) reloads the feed from page 1, and paging runs on to the new end
        home.pageToEnd()
        home.filter(45, 45, R.id.wantBoth)
        assertEquals(44, home.pageToEnd().filterNotNull().size)
    }

    @Test
    fun regionSearchShowsThePlaceAndClearingRestoresTheFeed() {
        val home = home(1, "token-anna")
        assertEquals(listOf("Ben", "David"), home.names())
        home.v<View>(R.id.nestedScrollView).performClick()
        assertEquals(View.VISIBLE, home.v<View>(R.id.searchContainer).visibility)
        val field = home.v<EditText>(R.id.searchPlaceEditText)
        field.setText("Berl")
        val places = home.v<RecyclerView>(R.id.findRecycler)
        assertTrue(until { places.findViewHolderForAdapterPosition(0) != null })
        places.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Berlin: clara (felix is blocked by anna)
        assertTrue(until { home.names() == listOf("Clara") })
        field.setText("")
        assertTrue(until { home.names() == listOf("Ben", "David") })
    }

    @Test
    fun filterSheetNarrowsTheFeedByAgeAndGender() {
        val home = home(1, "token-anna")
        home.filter(45, 30, R.id.wantBoth)
        // 25-30, either gender: clara (27); ben (36) and david (45) are out, felix (23) too young and blocked
        assertEquals(listOf("Clara"), home.names())
        val anna = synchronized(StubServer.state()) { StubServer.state().user(1) }
        assertEquals(listOf(25, 30, "both"), listOf(anna.minAge, anna.maxAge, anna.prefGender))
    }
}
