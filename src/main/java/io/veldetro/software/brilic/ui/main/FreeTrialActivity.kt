/*
 * Runs a full-screen portrait paywall that buys a monthly subscription trial through Google Play
 * Billing and then registers it with the backend. Tapping the start button connects the
 * BillingClient. onBillingSetupFinished then queries the product's details and opens the purchase
 * sheet, and Play reports the outcome to onPurchasesUpdated. That callback picks the matching
 * purchase, acknowledges it if needed and hands its token to startFreeTrial. startFreeTrial posts
 * the token to the API and, on success, marks the shared BrilicApplication.user as subscribed and
 * closes the screen, while onResume picks a static image or a looping video from the user's
 * profile.
 */
package io.veldetro.software.brilic.ui.main

import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.ui.widget.localization.LocalizedButton
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextView
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.acnkowledgeBrilicPurchase
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.setFullScreen
import io.veldetro.software.brilic.utils.showAlert
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

/**
 * The activity is its own video-prepared listener, purchase listener and billing connection
 * listener, so every billing callback below lands in this class.
 */
class FreeTrialActivity : AppCompatActivity(), MediaPlayer.OnPreparedListener, PurchasesUpdatedListener,
    BillingClientStateListener{
    /**
     * Built in onCreate and reused to connect, query the product, launch the purchase flow and
     * acknowledge the purchase.
     */
    private lateinit var billingClient: BillingClient
    /**
     * The one product id, used both when querying details in onBillingSetupFinished and when
     * picking the matching purchase in getPurchase.
     */
    private val monthSubsSku = "monthly_subs3"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setFullScreen(this, 1)
        setContentView(R.layout.activity_free_trial)

        findViewById<ImageButton>(R.id.closeBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        // The billing library requires enablePendingPurchases before build; the listener routes
        // purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        findViewById<LocalizedButton>(R.id.startTrialBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Connecting starts the whole purchase chain, whose result arrives in
                // onBillingSetupFinished; each tap calls startConnection again.
                billingClient.startConnection(this@FreeTrialActivity)
            }
        })

        findViewById<LocalizedTextView>(R.id.getVipText).text = localize("get_vip")

        findViewById<LocalizedButton>(R.id.termsBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Both legal pages open in a Custom Tab, so the user stays inside the app.
                val intent = CustomTabsIntent.Builder().build()
                val webAddress = "https://vendor.example/en/terms-of-use"
                intent.launchUrl(this@FreeTrialActivity, Uri.parse(webAddress))
            }
        })
        findViewById<LocalizedButton>(R.id.privacyBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = CustomTabsIntent.Builder().build()
                val webAddress = "https://vendor.example/en/privacy-policy"
                intent.launchUrl(this@FreeTrialActivity, Uri.parse(webAddress))
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back to the screen reapplies the choice and
        // restarts the video. The comparisons are exact strings: gender "female" with wantToFind
        // "female" shows the second image, while "male" with "female", or any other value, takes
        // the video branch.
        val user = BrilicApplication.user
        if(user.gender == "male" && user.wantToFind == "male"){
            findViewById<ImageView>(R.id.trialImage).setImageResource(R.drawable.trial_gay_img)
        }
        else if(user.gender == "female" && user.wantToFind == "female"){
            findViewById<ImageView>(R.id.trialImage).setImageResource(R.drawable.trial_lesbian_img)
        }
        else{
            findViewById<VideoView>(R.id.videoView).visibility = View.VISIBLE
            // The URI points at a raw resource in this app's own package by its resource id.
            findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.trial_intro_video}"))
            // Looping can only be set on the MediaPlayer, which onPrepared receives once the video
            // is ready.
            findViewById<VideoView>(R.id.videoView).setOnPreparedListener(this)
            findViewById<VideoView>(R.id.videoView).start()
            findViewById<ImageView>(R.id.trialImage).visibility = View.GONE
        }
    }


    /**
     * Hiding the start button while the request is in flight blocks a second submission; the error
     * branch restores both views, and success closes the screen.
     */
    fun startFreeTrial(purchaseToken : String){
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<LocalizedButton>(R.id.startTrialBtn).visibility = View.GONE
        BrilicApplication.apiInterface().startFreeTrial(purchaseToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer {
                    // These flags live on the shared user object, so other screens see the
                    // subscription after this activity finishes; the unread response body is
                    // closed.
                    BrilicApplication.user.didTakeFreeTrial = true
                    BrilicApplication.user.isSubscribed = true
                    it.close()
                    finish()
                },
                Consumer {
                    it.printStackTrace()
                    // HTTP failures go to handleHTTPError, and if that throws, the exception's
                    // message is shown as a toast instead.
                    if(it is HttpException){
                        try {
                            handleHTTPError(this, it);
                        }catch (e: Exception){
                            e.printStackTrace()
                            Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                    }
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<LocalizedButton>(R.id.startTrialBtn).visibility = View.VISIBLE
                }

            )
    }



    override fun onPrepared(mp : MediaPlayer) {
        mp.isLooping = true;
    }

    /**
     * Only an OK result containing a purchase of monthSubsSku reaches the backend; a null result
     * is ignored, and cancellations fall into the final branch and are only logged.
     */
    override fun onPurchasesUpdated(responseBillingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        if(responseBillingResult != null){
            when(responseBillingResult.responseCode){
                BillingClient.BillingResponseCode.OK ->{
                    val purchase = getPurchase(purchases)
                    if (purchase != null) {
                        // A new purchase has to be acknowledged before the trial is started
                        if (!purchase.isAcknowledged) {
                            // The trial starts only if the acknowledgement itself returns OK;
                            // otherwise nothing further happens on this screen.
                            acnkowledgeBrilicPurchase(billingClient, purchase.purchaseToken) {
                                if (it.responseCode == BillingClient.BillingResponseCode.OK) startFreeTrial(purchase.purchaseToken)
                            }
                        }else{
                            startFreeTrial(purchase.purchaseToken)
                        }
                    }
                }
                BillingClient.BillingResponseCode.ERROR ->{
                    Log.d("Purchase", "error")
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->{
                    try {
                        // Already owning the product shows a localized alert; any exception while
                        // building or showing the dialog is printed and swallowed.
                        val title = localize("already_subscribed")
                        val message = localize("already_subscribed_message")
                        val buttonTitle = this.getString(android.R.string.ok)
                        val alert = showAlert(title, message, buttonTitle)
                        alert.show()
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                }
                else ->{
                    Log.d("Purchase", "error")
                }
            }
        }
    }

    /**
     * Returns the first purchase whose sku equals monthSubsSku, or null for a null list, an empty
     * list or no match. For example, a list of another product followed by monthly_subs3 yields
     * the second entry.
     */
    private fun getPurchase(purchases:MutableList<Purchase>?): Purchase?{
        var purchase : Purchase?  = null
        if (purchases != null && purchases.isNotEmpty()) {
            purchase = purchases.firstOrNull { it.sku ==  monthSubsSku }
        }
        return purchase
    }

    override fun onBillingServiceDisconnected() {

    }

    override fun onBillingSetupFinished(billingResult: BillingResult?) {
        // A null result or a non-OK code does nothing here, so the user can simply tap the start
        // button again.
        if(billingResult?.responseCode == BillingClient.BillingResponseCode.OK){
            val skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(monthSubsSku))
                .setType(BillingClient.SkuType.SUBS)
                .build()

            billingClient.querySkuDetailsAsync(skuDetailsParams, object : SkuDetailsResponseListener{
                override fun onSkuDetailsResponse(result: BillingResult, skuDetails: MutableList<SkuDetails>) {
                    // Only one product was asked for, so the first entry is used; an empty list
                    // means no purchase sheet opens.
                    if(skuDetails.isNotEmpty()){
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails[0])
                            .build()
                        billingClient.launchBillingFlow(this@FreeTrialActivity, billingFlowParams)
                    }
                }
            })
        }
    }
}
