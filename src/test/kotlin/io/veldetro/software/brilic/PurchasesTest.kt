/*
 * Checks that credit packs, subscription plans and the free trial change server and app state only
 * when billing gives a paid answer. BillingClient.setTestPaidAnswer switches that answer per step,
 * and tearDown resets it so no later test inherits a paid answer. The tap helper idles the main
 * looper after each click, so billing callbacks and the screen's reaction have run before the next
 * assertion. The server helper reads a user's fields while holding the state lock, the same lock
 * the server uses, so the values it returns are consistent with each other.
 */
package io.veldetro.software.brilic

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import io.veldetro.software.brilic.ui.CreditPacksActivity
import io.veldetro.software.brilic.ui.SubscriptionActivity
import io.veldetro.software.brilic.ui.main.FreeTrialActivity
import io.veldetro.software.brilic.ui.widget.SubscriptionView
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.localize
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import stubserver.Store

/** Credits, plans, free trial: nothing is granted without a paid answer from billing. */
@RunWith(RobolectricTestRunner::class)
class PurchasesTest {

    @Before
    fun setUp() {
        // Resets the harness first, then enables the real spinner selection behaviour for this
        // class only.
        AppHarness.reset()
        // Spinner.setSelection reports a selection only when it changes, as on a device (the plans
        // screen resets its menu spinner from onItemSelected).
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun tearDown() {
        // Both settings are global, so they are undone after every test, including failed ones.
        BillingClient.setTestPaidAnswer(false)
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    /**
     * Reads under the state object's lock, so a server thread cannot change the user mid-read.
     */
    private fun <T> server(id: Int, read: (Store.User) -> T): T = synchronized(StubServer.state()) { read(StubServer.state().user(id)) }

    /** Taps a view; the billing stand-in answers on the main looper. */
    private fun tap(view: View) {
        view.performClick()
        // Without this idle, a billing answer posted to the main looper would not have run when
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun creditsRiseOnlyWithPaidAnswer() {
        AppHarness.loginAs(1, "token-anna")
        val screen = Robolectric.buildActivity(CreditPacksActivity::class.java).setup().get()
        val balance = screen.findViewById<TextView>(R.id.currentBalanceLabel)
        val packs = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val buy = screen.findViewById<Button>(R.id.buyBtn)
        // Waits until the app shows the server's 500 and the first pack row is bound, so the taps
        // below hit a real row.
        assertTrue(AppHarness.idleUntil { balance.text.toString() == "500" && packs.findViewHolderForAdapterPosition(0) != null })

        tap(packs.findViewHolderForAdapterPosition(0)!!.itemView)
        // Buying with the default unpaid answer must leave the server balance at 500 and keep the
        // screen open.
        tap(buy)
        assertEquals(500, server(1) { it.balance })
        assertFalse(screen.isFinishing)

        BillingClient.setTestPaidAnswer(true)
        tap(buy)
        // With a paid answer the screen closes. Both the server and the app's cached user show
        // 600, so the first pack adds 100.
        assertTrue(AppHarness.idleUntil { screen.isFinishing })
        assertEquals(600, server(1) { it.balance })
        assertEquals(600, BrilicApplication.user.balance)
    }

    @Test
    fun planBecomesCurrentOnlyWithPaidAnswerForTheChosenPlan() {
        AppHarness.loginAs(1, "token-anna")
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        val plans = screen.findViewById<LinearLayout>(R.id.subsLayout)
        val buy = screen.findViewById<Button>(R.id.buyBtn)
        // The plans come from the server. Three children means the list is loaded.
        assertTrue(AppHarness.idleUntil { plans.childCount == 3 })

        // No plan chosen yet: even a paid answer buys nothing.
        BillingClient.setTestPaidAnswer(true)
        // A paid answer with no plan selected must change nothing. The answer is switched back to
        // unpaid before a plan is picked.
        tap(buy)
        BillingClient.setTestPaidAnswer(false)
        tap(plans.getChildAt(1))
        tap(buy)
        // An unpaid buy of the picked plan leaves subscriptionId at 0, meaning none.
        assertEquals(0, server(1) { it.subscriptionId })

        BillingClient.setTestPaidAnswer(true)
        tap(buy)
        assertTrue(AppHarness.idleUntil { BrilicApplication.user.isSubscribed })
        // The child at index 1 corresponds to plan id 2 on the server.
        assertEquals(2, server(1) { it.subscriptionId })
        // A confirmation dialog follows the purchase. Its positive button closes the plans screen.
        tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun subscribedUserSeesCurrentPlanAndCanChangeIt() {
        AppHarness.loginAs(2, "token-ben")
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        val plans = screen.findViewById<LinearLayout>(R.id.subsLayout)
        val buy = screen.findViewById<Button>(R.id.buyBtn)
        assertTrue(AppHarness.idleUntil { plans.childCount == 3 })
        val current = plans.getChildAt(0) as SubscriptionView
        // Ben is already subscribed to the plan in the first row. It shows checked and current,
        // and Buy is relabelled and not clickable.
        assertTrue(current.isChecked && current.isCurrent)
        assertEquals(localize("already_subscribed"), buy.text.toString())
        assertFalse(buy.isClickable)

        BillingClient.setTestPaidAnswer(true)
        tap(plans.getChildAt(2))
        // Picking a different plan makes Buy clickable again, so a change can be bought.
        assertTrue(buy.isClickable)
        tap(buy)
        // The child at index 2 corresponds to plan id 3.
        assertTrue(AppHarness.idleUntil { server(2) { it.subscriptionId } == 3 })
    }

    @Test
    fun freeTrialOpensFromMainAndStartsOnlyWithPaidAnswer() {
        AppHarness.loginAs(1, "token-anna")
        AppHarness.launch()
        // The first activity after launch is passed over. The second is expected to be the trial
        // offer for anna, who has neither trial nor plan.
        AppHarness.nextActivity()
        val trial = AppHarness.nextActivity() as FreeTrialActivity
        val start = trial.findViewById<View>(R.id.startTrialBtn)

        tap(start)
        // An unpaid answer leaves didTakeFreeTrial false on the server.
        assertFalse(server(1) { it.didTakeFreeTrial })

        BillingClient.setTestPaidAnswer(true)
        tap(start)
        assertTrue(AppHarness.idleUntil { trial.isFinishing })
        // A paid answer marks the trial taken and the user subscribed, on the server and in the
        // app's user.
        assertTrue(server(1) { it.didTakeFreeTrial && it.subscribed() })
        assertTrue(BrilicApplication.user.didTakeFreeTrial && BrilicApplication.user.isSubscribed)
    }

    @Test
    fun noTrialOfferAfterTrialTakenOrSubscribed() {
        AppHarness.loginAs(2, "token-ben")
        AppHarness.launch()
        AppHarness.nextActivity()
        // For ben, the activity after launch starts nothing else, so no trial offer appears.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
