/*
 * Shows a two-column grid of top users loaded from the API and lets the current user buy a weekly
 * top placement through Google Play Billing. Tapping the button opens a confirmation dialog, and
 * confirming it connects the billing client. onBillingSetupFinished then queries the
 * subscription's details and launches the purchase flow. Results arrive in onPurchasesUpdated,
 * which picks the purchase matching topUserSku, acknowledges it if needed and passes its token to
 * makeUserTopForAWeek. That call refreshes the grid and marks the shared BrilicApplication.user as
 * a top user, and both API calls run on the IO scheduler and deliver on the main thread.
 */
package io.veldetro.software.brilic.ui.main

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.HomeDiscoverAdapter
import io.veldetro.software.brilic.models.User
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.acnkowledgeBrilicPurchase
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.showAlert
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_top_users.*

import retrofit2.HttpException

class TopUsersActivity : AppCompatActivity(),
    PurchasesUpdatedListener,
    BillingClientStateListener,
    HomeDiscoverAdapter.OnItemClickListener {
    lateinit var adapter: HomeDiscoverAdapter
    lateinit var billingClient: BillingClient
    /**
     * Product id used three ways: to query subscription details, to pick the matching purchase,
     * and as subsSku in the server request.
     */
    private val topUserSku = "top_user_week"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top_users)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        toolBar.setNavigationOnClickListener { finish() }

        val items = ArrayList<String>()

        // The activity is registered as the purchase listener, so purchase results arrive in
        // onPurchasesUpdated. The connection is not opened here; it starts only when the dialog is
        // confirmed.
        billingClient =
            BillingClient.newBuilder(applicationContext).enablePendingPurchases().setListener(this)
                .build()

        val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)

        for (i in 1..10) {
            items.add(i.toString())
        }

        adapter = HomeDiscoverAdapter(this)
        adapter.delegate = this
        topUsersRecyclerView.adapter = adapter
        // Two columns, scrolling vertically, not reversed.
        topUsersRecyclerView.layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        getTopUsers()

        // Checked once in onCreate. A purchase made later sets the flag but does not hide the
        // button on this screen.
        if (BrilicApplication.user.isTopUser) {
            becomeTop.visibility = View.GONE
        }

        // Confirming the dialog connects to billing; the purchase flow starts in onBillingSetupFinished
        becomeTop.setOnClickListener {
            showAlert(
                localize("want_to_be_in_top"),
                localize("become_top_message"),
                localize("become_a_top_user").toUpperCase(),
                View.OnClickListener { billingClient.startConnection(this) }
            ).show()
        }
    }

    /**
     * Sends the Play purchase token to the server. On success, the returned list replaces the grid
     * contents and the shared user's top flag is set so other screens see it. Item 0 is then
     * rebound. Errors that are not HTTP errors are only printed.
     */
    internal fun makeUserTopForAWeek(purchaseToken: String) {
        BrilicApplication.apiInterface().makeUserTopForWeek(purchaseToken, subsSku = topUserSku)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                adapter.refreshList(response)
                BrilicApplication.user.isTopUser = true
                adapter.notifyItemChanged(0)
            }) { error ->
                error.printStackTrace()
                if (error is HttpException) {
                    try {
                        handleHTTPError(this, error)
                    } catch (e: Exception) {
                        Toast.makeText(this, error.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }
    }

    private fun getTopUsers() {
        // Requests page 1 of top users; the response replaces the adapter's list.
        BrilicApplication.apiInterface().getTopUsers(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                adapter.refreshList(response)
            }) { error ->
                error.printStackTrace()
                // Errors other than HTTP errors are only printed. handleHTTPError can itself throw;
                // the toast then shows the original error's message.
                if (error is HttpException) {
                    try {
                        handleHTTPError(this, error)
                    } catch (e: Exception) {
                        Toast.makeText(this, error.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }
    }

    override fun onProfileClick(userId: Int, user: User) {
        val intent = Intent(this, ProfileDetailActivity::class.java)
        // Only the id is passed, under this fully qualified key; the User object is not.
        intent.putExtra("io.veldetro.software.brilic.ui.profile.USER_ID", userId)
        startActivity(intent)
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult?,
        purchases: MutableList<Purchase>?
    ) {
        // A null result is dropped without any handling.
        if (billingResult != null) {
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.ERROR -> Log.d("Purchase", "error")

                BillingClient.BillingResponseCode.OK -> {
                    // Only a purchase whose sku equals topUserSku is handled; other purchases in
                    // the list are ignored.
                    val purchase = getPurchase(purchases)
                    if (purchase != null) {
                        // Unacknowledged purchases are acknowledged first, and the server is
                        // called only if acknowledgement returns OK. For example, a re-delivered
                        // purchase with isAcknowledged true goes straight to makeUserTopForAWeek.
                        if (!purchase.isAcknowledged) {
                            acnkowledgeBrilicPurchase(billingClient, purchase.purchaseToken) {
                                if (it.responseCode == BillingClient.BillingResponseCode.OK) makeUserTopForAWeek(purchase.purchaseToken)
                            }
                        } else {
                            makeUserTopForAWeek(purchase.purchaseToken)
                        }

                    }
                }
                // An already-owned subscription only shows an informational alert; the server is
                // not contacted.
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> showAlert(
                    localize("already_top_user"),
                    localize("already_top_user_message"),
                    getString(android.R.string.ok)
                ).show()
                else -> Log.d("Purchase", "error")
            }
        }
    }

    /**
     * Returns null for a null or empty list or when no entry matches. If several entries match,
     * find returns the first one.
     */
    private fun getPurchase(purchases: MutableList<Purchase>?): Purchase? {
        var subscription: Purchase? = null

        if (!purchases.isNullOrEmpty()) {
            subscription = purchases.find { it.sku == topUserSku }
        }

        return subscription
    }

    /**
     * Runs after startConnection from the confirmation dialog. Only OK continues to the purchase;
     * any other code does nothing.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult?) {

        if (billingResult != null) {
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // Queried as SkuType.SUBS, so topUserSku must be set up as a subscription for
                    // details to come back.
                    val params = SkuDetailsParams.newBuilder().setSkusList(listOf(topUserSku))
                        .setType(BillingClient.SkuType.SUBS).build()

                    // The first details entry builds the flow params, and the purchase screen
                    // opens over this activity.
                    billingClient.querySkuDetailsAsync(params) { _, skuDetailsList ->

                        billingClient.launchBillingFlow(
                            this@TopUsersActivity,
                            BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).build()
                        )
                    }
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {

    }
}
