/*
 * Sells credit packs through Google Play Billing and credits the purchase on the app's backend.
 * onCreate loads the pack list, then the user's details. Picking a pack stores its id in
 * buyBtn.tag, which later steps read as the shared selection. Tapping buy connects the
 * BillingClient; onBillingSetupFinished looks up the pack's Play SKU and launches the purchase
 * flow. onPurchasesUpdated matches the returned purchase to the selected pack, and refilBalance
 * sends its token to the server, consumes it and closes the screen.
 */
package io.veldetro.software.brilic.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.CreditPacksAdapter
import io.veldetro.software.brilic.models.CreditPack
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentActivity
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.localize
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_credit_packs.*

import retrofit2.HttpException

/**
 * Serves as the adapter's selection delegate and as both Play Billing listeners, so every billing
 * callback lands in this activity.
 */
class CreditPacksActivity : ParentActivity(), CreditPacksAdapter.CreditPackDelegate , PurchasesUpdatedListener, BillingClientStateListener{

    /**
     * Holds the packs loaded by getCreditPacks; its credits list is searched by the id kept in
     * buyBtn.tag.
     */
    private lateinit var adapter: CreditPacksAdapter

    /**
     * Built once in onCreate, but a connection is only started when the buy button is tapped.
     */
    private lateinit var billingClient : BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_credit_packs)

        toolBar.setNavigationOnClickListener { finish() }

        billingClient = BillingClient.newBuilder(applicationContext).enablePendingPurchases().setListener(this).build()

        // Shows the cached balance until getUserDetails replaces it with the server's value.
        currentBalanceLabel.text = BrilicApplication.user.balance.toString()

        adapter = CreditPacksAdapter(this)
        adapter.setDelegate(this)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The button stays inert until didSelectCreditPack enables it, so a tap always has a pack
        // id in the tag.
        buyBtn.isClickable = false
        buyBtn.isFocusable = false
        buyBtn.setOnClickListener {
            // Each tap starts a fresh connection; the purchase continues in
            // onBillingSetupFinished.
            billingClient.startConnection(this)
        }

        getCreditPacks()
    }

    /**
     * Fetches the user on an IO thread and handles the result on the main thread, replacing the
     * global user and the balance label. An HttpException goes to handleHTTPError, with a toast as
     * fallback if that throws; any other error is toasted.
     */
    private fun getUserDetails(){
        progressBar.visibility = View.VISIBLE
        BrilicApplication.apiInterface().getCurrentUserDetails()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                BrilicApplication.user = it
                currentBalanceLabel.text = it.balance.toString()
                progressBar.visibility = View.GONE
            }, Consumer {
                it.printStackTrace()
                if (it is HttpException) {
                    try {
                        handleHTTPError(this, it)
                    }catch (e: Exception){
                        e.printStackTrace()
                        Toast.makeText(this,it.localizedMessage,Toast.LENGTH_SHORT).show()
                    }
                }else {
                    Toast.makeText(this,it.localizedMessage,Toast.LENGTH_SHORT).show()
                }
                // Runs in both error paths so the spinner never stays up after a failure.
                progressBar.visibility = View.GONE
            })
    }
    override fun didSelectCreditPack(creditPack: CreditPack, position: Int) {
        // The pack's amount and price fill the localized string's placeholders in that order, for
        // example 100 and 4.99.
        buyBtn.text = ("buy_d_credits_for_d".localize()).format(creditPack.amount,creditPack.price)
        buyBtn.isSelected = true
        buyBtn.isClickable = true
        buyBtn.isFocusable = true
        // The selected pack id is read back by getPurchase, onBillingSetupFinished and
        // onPurchasesUpdated.
        buyBtn.tag = creditPack.id

    }

    /**
     * On success the spinner is not hidden here: getUserDetails, chained next, shows it again and
     * hides it when it finishes.
     */
    private fun getCreditPacks(){
        progressBar.visibility = View.VISIBLE
        BrilicApplication.apiInterface().getCreditPacks()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                adapter.refreshList(it)
                getUserDetails()
            }, Consumer {
                it.printStackTrace()
                if (it is HttpException) {
                    try {
                        handleHTTPError(this, it)
                    }catch (e: Exception){
                        e.printStackTrace()
                        Toast.makeText(this,it.localizedMessage,Toast.LENGTH_SHORT).show()
                    }
                }else {
                    Toast.makeText(this,it.localizedMessage,Toast.LENGTH_SHORT).show()
                }
                progressBar.visibility = View.GONE
            })
    }

    /**
     * Redeems a Play purchase on the backend by sending the pack id and purchase token, then
     * stores the user object the server returns.
     */
    private fun refilBalance(token : String, productId : Int){
        progressBar.visibility = View.VISIBLE
        BrilicApplication.apiInterface().buyCreditPack(packId = productId, purchaseToken = token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                BrilicApplication.user = it
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(token)
                    .build()

                // Consuming the token lets the same in-app product be bought again. The consume
                // result is ignored, and the screen closes without waiting for it.
                billingClient.consumeAsync(consumeParams) { billingResult, outToken ->  }
                finish()
            }, Consumer {
                it.printStackTrace()
                if (it is HttpException) {
                    try {
                        handleHTTPError(this, it)
                    }catch (e: Exception){
                        e.printStackTrace()
                        Toast.makeText(this,it.localizedMessage,Toast.LENGTH_SHORT).show()
                    }
                }else {
                    Toast.makeText(this,it.localizedMessage,Toast.LENGTH_SHORT).show()
                }
                progressBar.visibility = View.GONE
            })
    }

    /**
     * A null result is ignored. OK and ITEM_ALREADY_OWNED both redeem the purchase that matches
     * the selected pack; every other code is only logged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        if (billingResult == null) {
            return
        }
        when(billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                when (val purchase = purchases.getPurchase()){
                    null -> {
                    }
                    else -> {
                        // The cast holds because getPurchase returns non-null only when the tag is
                        // an Int.
                        refilBalance(purchase.purchaseToken,buyBtn.tag as Int)
                    }
                }
            }
            BillingClient.BillingResponseCode.ERROR -> {
                Log.d("Purchase","error")
            }
            // An earlier purchase that was never consumed is redeemed here the same way as a new
            // one.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                when (val purchase = purchases.getPurchase()){
                    null -> {
                    }
                    else -> {
                        refilBalance(purchase.purchaseToken,buyBtn.tag as Int)
                    }
                }
            }
            else -> {
                Log.d("Purchase","error")
            }
        }

    }

    // Finds the purchase whose SKU matches the currently selected credit pack.
    private fun List<Purchase>?.getPurchase() : Purchase?{
        // Returns null if no pack is selected, if the selected id is missing from the adapter, or
        // if the list is null or empty; otherwise it returns the first purchase whose sku equals
        // the pack's googleSku.
        if (buyBtn.tag !is Int){
            return null
        }

        val creditPack = adapter.credits.find { it.id == buyBtn.tag as Int }
        if (this == null || this.isEmpty() || creditPack == null){
            return null
        }

        return this.find {
            it.sku == creditPack.googleSku
        }
    }

    /**
     * Nothing is kept after a disconnect; the next tap on the buy button reconnects.
     */
    override fun onBillingServiceDisconnected() {

    }

    /**
     * Once connected, queries the selected pack's googleSku as an INAPP product. It then launches
     * the purchase flow with the first result, tagged with the user's email as the account id.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult?) {
        if (billingResult !is BillingResult){
            return
        }

        if (buyBtn.tag !is Int){
            return
        }

        val creditPack = adapter.credits.find { it.id == buyBtn.tag as Int }
        // A setup code other than OK, or a selected id no longer in the adapter, ends the flow
        // silently.
        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK && creditPack != null) {
            // The BillingClient is ready.
            val skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(creditPack.googleSku))
                .setType(BillingClient.SkuType.INAPP)
                .build()
            billingClient.querySkuDetailsAsync(skuDetailsParams) {
                    skuDetailsBillingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>? ->

                if (skuDetailsList.isNullOrEmpty()) {
                    return@querySkuDetailsAsync
                }
                val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).setAccountId(BrilicApplication.user.email).build()
                billingClient.launchBillingFlow(this,billingFlowParams)

            }
        }
    }
}
