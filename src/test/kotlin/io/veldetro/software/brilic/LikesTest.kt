/*
 * Drives the likes screen for user 1 against the stub server: opening the tab, search,
 * pull-to-refresh, deleting all likes, a like pushed live over the socket, and paging. Helpers
 * find the favorites fragment and its two child tabs, picked by their "type" argument, and read
 * names and item counts straight off the RecyclerViews. Server data is changed while holding the
 * lock of the stub server's state object. Each check waits with idleUntil until the UI reaches the
 * expected count.
 */
package io.veldetro.software.brilic

import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.veldetro.software.brilic.AppHarness.idleUntil
import io.veldetro.software.brilic.ui.favorites.*
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.utils.localize
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import stubserver.Store
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class LikesTest {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AppHarness.reset()
        main = AppHarness.openMain(1, "token-anna")
    }

    /**
     * single() fails the test if the fragment manager holds no favorites fragment or more than
     * one.
     */
    private fun favorites() = main.supportFragmentManager.fragments.filterIsInstance<FavoritesFragment>().single()

    /** The tab "liked" (liked me) or "ilike" (liked by me), and its list. */
    private fun tab(type: String) = favorites().childFragmentManager.fragments.filterIsInstance<FavoriteLikeFragment>()
        .single { it.requireArguments().getString("type") == type }.requireView()

    private fun list(type: String) = tab(type).findViewById<RecyclerView>(R.id.favoriteLikeRecyclerView)

    /**
     * Reads only the rows currently laid out as children, so it lists the visible rows; count
     * reads the whole adapter instead.
     */
    private fun names(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.userName).text.toString() }

    private fun count(rv: RecyclerView) = rv.adapter!!.itemCount

    /** Likes to Anna from [n] new members, older than every seeded like. */
    private fun likers(n: Int) = synchronized(StubServer.state()) {
        val s = StubServer.state()
        repeat(n) { i ->
            val u = Store.User().apply { id = s.nextId(); name = "Liker$i" }
            s.users.add(u)
            s.likes.add(Store.Like().apply { id = s.nextId(); from = u.id; to = 1; created = 1000L + n - i })
        }
    }

    private fun openLikes(expected: Int): RecyclerView {
        main.findViewById<View>(R.id.likesBtn).performClick()
        // Waits both for the fragment to resume and for the first page to hold the expected number
        // of rows, so callers get a filled list.
        idleUntil { favorites().isResumed && count(list("liked")) == expected }
        return list("liked")
    }

    @Test
    fun tabsShowBothListsSearchAndRefresh() {
        val likedMe = openLikes(2)
        idleUntil { count(list("ilike")) == 1 }
        assertEquals(listOf("Ben", "David"), names(likedMe))
        assertEquals(listOf("Ben"), names(list("ilike")))

        val search = favorites().requireView().findViewById<EditText>(R.id.searchField)
        search.setText("dav")
        // The search applies to both tabs: one name is left in the first and none in the second.
        assertTrue(idleUntil { names(likedMe) == listOf("David") && count(list("ilike")) == 0 })

        search.setText("")
        idleUntil { count(likedMe) == 2 }
        // The extra like reaches the server after the list loaded, so it shows only if the pull
        // really fetches again.
        likers(1)
        val srl = favorites().requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        AppHarness.pull(srl)
        assertTrue(idleUntil { count(likedMe) == 3 && !srl.isRefreshing })

        // An expired session: the server's answer is shown and the spinner stops.
        synchronized(StubServer.state()) { StubServer.state().user(1).tokens.clear() }
        AppHarness.pull(srl)
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "invalid_token".localize() && !srl.isRefreshing })
    }

    @Test
    fun deleteAllEmptiesTheList() {
        val likedMe = openLikes(2)
        tab("liked").findViewById<View>(R.id.deleteLikes).performClick()
        AppHarness.pressDialog()
        assertEquals(0, count(likedMe))
        assertTrue(idleUntil { synchronized(StubServer.state()) { StubServer.state().likes.none { it.to == 1 } } })
        assertEquals(1, count(list("ilike")))
    }

    @Test
    fun aNewLikeShowsFirst() {
        val likedMe = openLikes(2)
        // Starts the socket service, and the wait below holds until the server sees user 1 online,
        // so the pushed like has a connection to arrive on.
        Robolectric.buildService(io.veldetro.software.brilic.utils.SocketService::class.java, io.veldetro.software.brilic.utils.BrilicApplication.socketIntent).create().startCommand(0, 1)
        assertTrue(idleUntil { synchronized(StubServer.state()) { StubServer.state().user(1).online } })
        AppHarness.call("POST", "apps/user/toggle-like", "token-clara", "user_id=1&like=true")
        idleUntil { names(likedMe).size == 3 }
        assertEquals(listOf("Clara", "Ben", "David"), names(likedMe))
    }

    @Test
    fun aPageThatFailedIsAskedForAgain() {
        likers(25)
        val likedMe = openLikes(20)
        // the session expires and comes back
        val tokens = AppHarness.store { it.user(1).tokens.toList().also { _ -> it.user(1).tokens.clear() } }
        likedMe.scrollBy(0, 100000)
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "invalid_token".localize() })
        AppHarness.store { it.user(1).tokens.addAll(tokens) }
        // Moving up a little and then down again makes the list reach its bottom anew, which must
        // ask again for the page that failed.
        likedMe.scrollBy(0, -50)
        likedMe.scrollBy(0, 100000)
        assertTrue(idleUntil { count(likedMe) == 27 })
    }

    @Test
    fun pagesLoadAtTheBottomAndStopAfterAShortPage() {
        // 25 new likes plus the 2 seeded make 27: the first page shows 20, and reaching the bottom
        // brings the remaining 7.
        likers(25)
        val likedMe = openLikes(20)
        likedMe.scrollBy(0, 5)
        // A condition that never holds just lets queued work run until the timeout, so a stray
        // fetch would have time to land.
        idleUntil(1000) { false }
        assertEquals("a scroll short of the bottom fetches nothing", 20, count(likedMe))

        likedMe.scrollBy(0, 100000)
        assertTrue(idleUntil { count(likedMe) == 27 })
        // Twenty more likes now exist on the server, so a page 3 would add rows if it were
        // requested.
        likers(20)
        likedMe.scrollBy(0, 100000)
        idleUntil(1000) { false }
        assertEquals("after the short page 2 no page 3 is asked for", 27, count(likedMe))
    }
}
