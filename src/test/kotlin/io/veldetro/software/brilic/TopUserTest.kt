/*
 * Robolectric tests of buying top user status through the billing stub, from Home's own tile and
 * from the top users screen. home() signs in and returns Main. confirmOffer() presses the alert's
 * button and runs the main looper so the posted billing answer is delivered. serverTop() reads the
 * server's flag while holding the state object's lock. Each purchase is tried first with the
 * default cancelled answer and then with setTestPaidAnswer(true). tearDown turns it off again,
 * since that setting is static and shared by the whole JVM.
 */
package io.veldetro.software.brilic

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import io.veldetro.software.brilic.adapter.HomeDiscoverAdapter
import io.veldetro.software.brilic.adapter.HomeTopUserAdapter
import io.veldetro.software.brilic.ui.main.TopUsersActivity
import io.veldetro.software.brilic.utils.BrilicApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** Becoming top user for a week, from the own tile on Home and from the top users screen. */
@RunWith(RobolectricTestRunner::class)
class TopUserTest {

    @Before
    fun setUp() = AppHarness.reset()

    @After
    fun tearDown() = BillingClient.setTestPaidAnswer(false)

    private fun serverTop(id: Int) = synchronized(StubServer.state()) { StubServer.state().user(id).top() }

    /** Signs in through the launcher and returns Home (MainActivity); the trial offer it opens is dropped. */
    private fun home(id: Int, token: String): Activity {
        AppHarness.loginAs(id, token)
        AppHarness.launch()
        val main = AppHarness.nextActivity()!!
        // Drops the intents the start already queued, the trial offer among them, before any click
        // of the test.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        return main
    }

    /** Confirms the "become a top user" alert; the billing answer comes back on the main looper. */
    private fun confirmOffer() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alertBtn).performClick()
        // The stub posts the purchase result to the main looper, and idling delivers it before the
        // assertions that follow.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun becomeTopFromTopUsersScreenOnlyWhenPaid() {
        val main = home(1, "token-anna")
        main.findViewById<View>(R.id.allTopUsersText).performClick()
        val screen = AppHarness.nextActivity() as TopUsersActivity
        val becomeTop = screen.findViewById<View>(R.id.becomeTop)
        assertEquals(View.VISIBLE, becomeTop.visibility)

        becomeTop.performClick()
        confirmOffer()
        // With the cancelled answer nothing changes, neither on the server nor in the app's user.
        assertFalse(serverTop(1))
        assertFalse(BrilicApplication.user.isTopUser)

        BillingClient.setTestPaidAnswer(true)
        becomeTop.performClick()
        confirmOffer()
        // The grant arrives later, so the app's flag is awaited before the server flag is read.
        assertTrue(AppHarness.idleUntil { BrilicApplication.user.isTopUser })
        assertTrue(serverTop(1))
        val list = screen.findViewById<RecyclerView>(R.id.topUsersRecyclerView).adapter as HomeDiscoverAdapter
        // The list may hold null users, hence the safe call.
        assertTrue(list.users.any { it?.id == 1 })
    }

    @Test
    fun ownTileOnHomeOffersTopOnlyToNonTopUserAndGrantsWhenPaid() {
        val main = home(1, "token-anna")
        val strip = main.findViewById<RecyclerView>(R.id.topUserRecyclerView)
        assertTrue(AppHarness.idleUntil { strip.findViewHolderForAdapterPosition(0) != null })
        val ownTile = strip.findViewHolderForAdapterPosition(0)!!
        // Position 0 of the strip holds the signed-in user's own tile, in the offer form a non-top
        // user gets.
        assertTrue(ownTile is HomeTopUserAdapter.CurrentViewHolder)

        ownTile.itemView.performClick()
        confirmOffer()
        assertFalse(serverTop(1))

        BillingClient.setTestPaidAnswer(true)
        ownTile.itemView.performClick()
        confirmOffer()
        assertTrue(AppHarness.idleUntil { BrilicApplication.user.isTopUser })
        assertTrue(serverTop(1))
        // The own tile becomes an ordinary top tile: the offer is gone.
        assertTrue(AppHarness.idleUntil { strip.findViewHolderForAdapterPosition(0) is HomeTopUserAdapter.ViewHolder })
    }

    @Test
    fun alreadyTopUserGetsNoOffer() {
        val main = home(2, "token-ben")
        val strip = main.findViewById<RecyclerView>(R.id.topUserRecyclerView)
        assertTrue(AppHarness.idleUntil { strip.findViewHolderForAdapterPosition(0) != null })
        // User 2 is already top, so the first tile is the ordinary kind and the screen below hides
        // becomeTop.
        assertTrue(strip.findViewHolderForAdapterPosition(0) is HomeTopUserAdapter.ViewHolder)
        main.findViewById<View>(R.id.allTopUsersText).performClick()
        val screen = AppHarness.nextActivity()!!
        assertEquals(View.GONE, screen.findViewById<View>(R.id.becomeTop).visibility)
    }
}
