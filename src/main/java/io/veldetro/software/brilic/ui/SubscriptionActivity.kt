/*
 * Shows the subscription plans screen and takes a chosen plan through a Google Play purchase to
 * the app's backend. getSubscriptions loads the plans, and addSubscriptionToPage builds one
 * SubscriptionView per plan. Choosing a plan stores its id in the buy button's tag. Pressing buy
 * connects the billing client; onBillingSetupFinished looks up the tagged plan, queries its SKU
 * details and launches the billing flow. onPurchasesUpdated matches the returned purchase to the
 * same tagged plan, acknowledges it if needed, and hands the token and plan id to buySubscription.
 * The plans list and the button tag are the state these steps share, so a purchase needs a loaded
 * plan list and a chosen plan.
 */
package io.veldetro.software.brilic.ui

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.SubscriptionFeaturesAdapter
import io.veldetro.software.brilic.models.Subscription
import io.veldetro.software.brilic.models.SubscriptionFeature
import io.veldetro.software.brilic.ui.widget.SubscriptionView
import io.veldetro.software.brilic.ui.widget.localization.LocalizedButton
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentActivity
import io.veldetro.software.brilic.utils.acnkowledgeBrilicPurchase
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.showAlert
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

class SubscriptionActivity : ParentActivity(), View.OnClickListener, AdapterView.OnItemSelectedListener,
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Filled by getSubscriptions and read by addSubscriptionToPage, getPurchase and
     * onBillingSetupFinished, which all map the buy button's tag back to a plan through it.
     */
    private val subscriptions: MutableList<Subscription> = mutableListOf()
    private lateinit var billingClient: BillingClient
    /**
     * Holds one view per entry of subscriptions, in the same order, and is rebuilt on each load;
     * onClick walks it to uncheck the other plans.
     */
    private val subsViews: MutableList<SubscriptionView> = mutableListOf()
    private lateinit var featuresAdapter: SubscriptionFeaturesAdapter
    /**
     * Set only by the menu button and cleared after every selection callback, so selections the
     * spinner reports on its own (such as the reset to position 0) do not open the settings.
     */
    private var isCancelFromUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        findViewById<Toolbar>(R.id.toolBar).setNavigationOnClickListener {
            finish()
        }
        featuresAdapter = SubscriptionFeaturesAdapter(this)
        // Runs asynchronously and delivers results on the main thread, so building the billing
        // client on the next line still happens before any result is handled.
        getSubscriptions()
        // The listener is this activity, so purchase results arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()

        // The empty first entry is the resting position, so picking the cancel entry is always a
        // change that reaches onItemSelected.
        val menuAdapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1,
            arrayListOf("", localize("cancel_my_subscription"))
        )

        findViewById<Spinner>(R.id.moreMenu).adapter = menuAdapter
        findViewById<Spinner>(R.id.moreMenu).onItemSelectedListener = this
        findViewById<ImageButton>(R.id.menuBtn).setOnClickListener {
            isCancelFromUser = true
            // Opens the spinner's dropdown from code; the spinner itself has no visible trigger of
            // its own here.
            findViewById<Spinner>(R.id.moreMenu).performClick()
        }
        findViewById<LocalizedButton>(R.id.buyBtn).setOnClickListener {
            // Each tap opens a new connection; the purchase continues in onBillingSetupFinished
            // once the connection is ready.
            billingClient.startConnection(this)
        }
        // Five fixed feature pages, each with an icon and a localized title and description, fill
        // the pager below.
        val features = arrayListOf<SubscriptionFeature>()
        features.add(
            SubscriptionFeature(
                R.drawable.ic_subscription_chat,
                localize("feature_chat").format(),
                localize("feature_chat_description").format()
            )
        )
        features.add(
            SubscriptionFeature(
                R.drawable.ic_subscription_calendar,
                localize("feature_daily").format(),
                localize("feature_daily_description").format()
            )
        )
        features.add(
            SubscriptionFeature(
                R.drawable.ic_subscription_money, localize("feature_monthly").format(),
                localize("feature_monthly_description").format()
            )
        )
        features.add(
            SubscriptionFeature(
                R.drawable.ic_subscription_gift,
                localize("feature_gifts").format(),
                localize("feature_gifts_description").format()
            )
        )
        features.add(
            SubscriptionFeature(
                R.drawable.ic_subscription_top,
                localize("feature_top").format(),
                localize("feature_top_description").format()
            )
        )
        featuresAdapter.refreshImages(
            features
        )
        findViewById<ViewPager>(R.id.viewPager).adapter = featuresAdapter
        // Binds the dot indicator to the same pager, after its adapter is set.
        findViewById<WormDotsIndicator>(R.id.dots_indicator).setViewPager(findViewById(R.id.viewPager))
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only selections started from the menu button open the settings
        if (isCancelFromUser) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
        // Resetting the flag and the selection lets the cancel entry be picked again; the reset
        // may report position 0 again, which then does nothing because the flag is false.
        isCancelFromUser = false
        findViewById<Spinner>(R.id.moreMenu).setSelection(0)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Shows the loader, fetches the plans on an IO thread, and on the main thread replaces the
     * list and rebuilds the plan views; the loader is hidden on both success and failure.
     */
    private fun getSubscriptions() {
        toggleLoading()
        BrilicApplication.apiInterface()
            .getSubscriptions()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                subscriptions.clear()
                subscriptions.addAll(it)
                addSubscriptionToPage()
                toggleLoading(false)
            }, Consumer {
                it.printStackTrace()
                if (it is HttpException) {
                    // handleHTTPError can itself throw, in which case the error message falls back
                    // to a toast.
                    try {
                        handleHTTPError(this, it)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                } else
                    Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                toggleLoading(false)
            })
    }


    /**
     * Makes the plan views act like a radio group: tapping an unchecked view unchecks the checked
     * ones, checks it and updates the buy button; tapping a checked view changes no selection.
     */
    override fun onClick(view: View) {
        if (view is SubscriptionView) {
            val subView: SubscriptionView = view
            if (!subView.isChecked) {
                for (_subView in subsViews) {
                    if (_subView.isChecked) {
                        _subView.animateOnlyFalse(false)
                    }
                }
                subView.isChecked = true
                changeBuyBtnState(subView.subscription)
            }
        }
        // A second pass unchecks any other view still marked checked.
        for (_subView in subsViews.filter {
            it.isChecked && it.id != view.id
        }) {
            _subView.animateOnlyFalse(false)
        }
    }

    /**
     * For the current plan the button is made inert and reads as already subscribed; for any other
     * plan it becomes active and asks to change plan.
     */
    private fun changeBuyBtnState(subscription: Subscription) {
        findViewById<LocalizedButton>(R.id.buyBtn).isClickable = !subscription.isSubscribed
        findViewById<LocalizedButton>(R.id.buyBtn).isFocusable = !subscription.isSubscribed
        findViewById<LocalizedButton>(R.id.buyBtn).isSelected = !subscription.isSubscribed
        if (subscription.isSubscribed) {
            findViewById<LocalizedButton>(R.id.buyBtn).text = localize("already_subscribed")
        } else {
            findViewById<LocalizedButton>(R.id.buyBtn).text = localize("change_my_plan")
            // The tag is set only here. It keeps the last non-subscribed plan selected; until then
            // billing setup finds no plan and starts no purchase.
            findViewById<LocalizedButton>(R.id.buyBtn).tag = subscription.id

        }
    }

    private fun addSubscriptionToPage() {
        // Both the layout and subsViews are cleared so a reload does not stack duplicate views.
        findViewById<LinearLayout>(R.id.subsLayout).removeAllViews()
        subsViews.clear()
        for (subscription in subscriptions) {
            val newSubView = SubscriptionView(this, subscription)
            findViewById<LinearLayout>(R.id.subsLayout).addView(
                newSubView,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            )
            newSubView.animateOnlyTrue(subscription.isSubscribed)
            newSubView.isCurrent = subscription.isSubscribed
            // Only the current plan sets the button here; another plan sets it when chosen.
            if (subscription.isSubscribed) changeBuyBtnState(subscription)
            newSubView.setOnClickListener(this)
            subsViews.add(newSubView)
        }
    }

    /**
     * Defaults to showing the loader; the menu spinner is hidden while loading and shown again
     * afterwards.
     */
    internal fun toggleLoading(show: Boolean = true) {
        if (show) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            findViewById<Spinner>(R.id.moreMenu).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            findViewById<Spinner>(R.id.moreMenu).visibility = View.VISIBLE
        }
    }

    /**
     * Sends the purchase token and plan id to the backend; on success the returned user replaces
     * the stored one, and the dialog's OK button closes this screen.
     */
    internal fun buySubscription(token: String, subsId: Int) {
        toggleLoading()
        BrilicApplication.apiInterface()
            .buySubscription(subsId, token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                BrilicApplication.user = it
                val dialog = AlertDialog.Builder(this)
                    .setTitle(localize("plan_changed"))
                    .setMessage(localize("plan_changed_message"))
                    .setPositiveButton(getString(android.R.string.ok)) { di, _ ->
                        di.dismiss()
                        finish()
                    }.create()
                dialog.show()
                toggleLoading(false)
            }, Consumer {
                it.printStackTrace()
                if (it is HttpException) {
                    try {
                        handleHTTPError(this, it)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                } else
                    Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                toggleLoading(false)
            })

    }


    /**
     * A null result is ignored; only OK, ERROR and ITEM_ALREADY_OWNED are told apart, and every
     * other code is only logged.
     */
    override fun onPurchasesUpdated(result: BillingResult?, purchases: MutableList<Purchase>?) {
        result?.let { billingResult ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // getPurchase gives null when no tagged plan or no purchase matching its SKU
                    // exists, and then nothing further happens.
                    getPurchase(purchases)?.let { purchase ->
                        if (!purchase.isAcknowledged) {
                            val purchaseToken: String = purchase.purchaseToken
                            // The backend call waits for the acknowledgement and is made only if
                            // it returns OK; otherwise the purchase is left without a backend
                            // update.
                            acnkowledgeBrilicPurchase(
                                billingClient,
                                purchaseToken
                            ) {
                                if (it.responseCode == BillingClient.BillingResponseCode.OK) buySubscription(purchaseToken, findViewById<LocalizedButton>(R.id.buyBtn).tag as Int)

                            }

                        } else {
                            // An already acknowledged purchase goes straight to the backend with
                            // its token.
                            buySubscription(purchase.purchaseToken, findViewById<LocalizedButton>(R.id.buyBtn).tag as Int)
                        }
                    }
                }
                BillingClient.BillingResponseCode.ERROR -> {
                    Log.d("Purchase", "error")
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    showAlert(
                        localize("already_subscribed"),
                        localize("already_subscribed_message"),
                        getString(android.R.string.ok)
                    ).show()
                }
                else -> {
                    Log.d("Purchase", "error")
                }
            }
        }
    }

    /**
     * Finds the plan whose id equals the button tag, then returns the first purchase whose sku
     * equals that plan's googleSku; for example, tag 3 picks plan 3, and a purchase list holding
     * its SKU returns that purchase. A null or empty list, or no matching plan, gives null.
     */
    private fun getPurchase(purchases: List<Purchase>?): Purchase? {
        val subscription = subscriptions.firstOrNull {
            it.id == findViewById<LocalizedButton>(R.id.buyBtn).tag as Int
        }

        if (purchases != null && purchases.isNotEmpty() && subscription != null) {
            purchases.forEach { p ->
                if (p.sku == subscription.googleSku) return p
            }
        }
        return null
    }


    /**
     * Only an OK setup starts a purchase; any other code is dropped without a message.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult?) {
        billingResult?.let { it ->
            when {
                it.responseCode == BillingClient.BillingResponseCode.OK -> {
                    val subscription = subscriptions.firstOrNull {
                        // The safe cast turns a missing tag into null, so with no plan chosen no
                        // plan matches and no flow starts.
                        it.id == findViewById<LocalizedButton>(R.id.buyBtn).tag as? Int
                    }

                    if (subscription != null) {
                        val params = SkuDetailsParams
                            .newBuilder()
                            .setSkusList(listOf(subscription.googleSku).toMutableList())
                            .setType(BillingClient.SkuType.SUBS)
                            .build()
                        // Queries only the chosen plan's SKU, as a subscription type.
                        billingClient.querySkuDetailsAsync(
                            params
                        ){ result, skuList ->
                            val skuDetails = skuList?.firstOrNull() ?: return@querySkuDetailsAsync
                            val flowParams = BillingFlowParams
                                .newBuilder()
                                .setSkuDetails(skuDetails)
                                .build()
                            // The flow's outcome comes back through onPurchasesUpdated.
                            billingClient.launchBillingFlow(this, flowParams)
                        }

                    }
                }
            }
        }
    }

    /**
     * A dropped connection is not retried here; the next tap on the buy button opens a new one.
     */
    override fun onBillingServiceDisconnected() {}
}
