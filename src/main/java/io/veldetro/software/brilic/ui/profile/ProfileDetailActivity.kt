/*
 * Shows one user's profile (photo and video pager, age, place, languages, about text and received
 * gifts) and lets the viewer like, chat with, gift, report or block that user. It has two modes,
 * chosen from the launching intent. With only USER_ID, one profile is loaded, and loaded again on
 * every resume. With USER_OFFSET, pages of profiles are fetched into users, and next/back buttons
 * move currentIndex through them. Every action reads the profile on screen through isFromHome and
 * currentIndex. A local broadcast receiver keeps the online dot current, and Appodeal interstitial
 * or rewarded ads run for users without a subscription.
 */
package io.veldetro.software.brilic.ui.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.appodeal.ads.Appodeal
import com.appodeal.ads.InterstitialCallbacks
import com.appodeal.ads.RewardedVideoCallbacks
import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.GiftsAdapter
import io.veldetro.software.brilic.adapter.ProfileGiftsAdapter
import io.veldetro.software.brilic.adapter.UsersGalleryAdapter
import io.veldetro.software.brilic.models.Gallery
import io.veldetro.software.brilic.models.Gift
import io.veldetro.software.brilic.models.GiftData
import io.veldetro.software.brilic.models.User
import io.veldetro.software.brilic.models.UserDetail
import io.veldetro.software.brilic.ui.CreditPacksActivity
import io.veldetro.software.brilic.ui.GalleryActivity
import io.veldetro.software.brilic.ui.GiftsFragment
import io.veldetro.software.brilic.ui.VideoPlayerActivity
import io.veldetro.software.brilic.ui.chat.MessagingActivity
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextView
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentActivity
import io.veldetro.software.brilic.utils.displaySize
import io.veldetro.software.brilic.utils.getCurrentAge
import io.veldetro.software.brilic.utils.handleHTTPError
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.setFullScreen
import io.veldetro.software.brilic.utils.setStatusbarColor
import io.veldetro.software.brilic.utils.showAlert
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers


import org.json.JSONObject

import retrofit2.HttpException

/**
 * Acts as the delegate for the gallery pager, the received-gifts list and the gift picker, so taps
 * in any of them come back here and act on the profile on screen.
 */
class ProfileDetailActivity : ParentActivity(), GiftsAdapter.GiftsDelegate,
    ProfileGiftsAdapter.ProfileGiftsDelegate, UsersGalleryAdapter.GalleryDelegate {

    /**
     * Created once in onCreate; displayUserData empties and refills it for each profile shown.
     */
    private lateinit var galleryAdapter: UsersGalleryAdapter
    /**
     * Stays -1 until onCreate reads USER_ID. In paging mode it keeps the intent's id while the
     * profile on screen comes from users[currentIndex].
     */
    private var userId: Int = -1
    private lateinit var giftsAdapter: ProfileGiftsAdapter
    /**
     * Set when IS_FROM_CHAT is present at all, whatever its value.
     */
    private var isFromChat = false
    /**
     * Offset sent with the latest page request; each getNextUsersDetails call overwrites it.
     */
    private var usersOffset = 0
    /**
     * Raised before each page request, so the first request sends page 1.
     */
    private var page = 0
    /**
     * True only when the intent carries USER_OFFSET; every id lookup branches on it.
     */
    private var isFromHome = false
    /**
     * Assigned by displayUserData. didTapOnImage reads it, so a profile must have been shown
     * first.
     */
    private lateinit var user: UserDetail
    private var listedUsers: ArrayList<UserDetail> = ArrayList()

    /**
     * Index into users of the profile on screen. showNextProfile can move it one past lastIndex
     * until the next page arrives; the page callbacks then clamp it.
     */
    private var currentIndex = 0
    private var adsProfileCounter = 0
    /**
     * Guards the loaded callback in onCreate so that it shows the interstitial at most once.
     * onInterstitialShown also sets it.
     */
    var isAdShown: Boolean = false
    /**
     * Holds every fetched page in fetch order, so back and next can redisplay profiles without
     * another request.
     */
    private var users: MutableList<UserDetail> = ArrayList()
    /**
     * Items for the pager: the avatar or its placeholder first, then the gallery images, then the
     * video if the profile has one. didTapOnImage depends on this order.
     */
    private var tempUserGallery: ArrayList<Gallery> = ArrayList()

    /**
     * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "io.veldetro.software.brilic.utils.ACTION_JOINED", "io.veldetro.software.brilic.utils.ACTION_LEFT" -> {
                    // Nothing happens when the extras or the user parcel are missing.
                    val u = intent.extras?.getParcelable<User>(
                        "io.veldetro.software.brilic.utils.KEY_USER"
                    )
                    u?.let {
                        // Compares against userId from the intent, so in paging mode only that
                        // user's status changes move the dot, whichever profile is on screen.
                        if (it.id == userId) findViewById<View>(R.id.status).isSelected =
                            it.isOnline
                    }
                }
            }
        }
    }

    /**
     * Starts the first load, sets up ads and the receiver, then sizes the pager and wires the
     * adapters and buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_detail)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setFullScreen(this, requestedOrientation)
        setStatusbarColor(this, resources.getColor(android.R.color.transparent))
        // The launching intent must carry extras. Without USER_ID the activity finishes before any
        // view is wired.
        val extras = intent.extras!!
        if (!extras.containsKey(USER_ID)) {
            finish()
            return
        }
        userId = extras.getInt(USER_ID)
        // USER_OFFSET selects paging mode: the next button appears and the first page is requested
        // from that offset. Otherwise a single profile is loaded. In single mode onResume requests
        // it again right after.
        if (extras.containsKey(USER_OFFSET)) {
            usersOffset = extras.getInt(USER_OFFSET)
            findViewById<FloatingActionButton>(R.id.goNextProfileBtn).visibility = View.VISIBLE
            // The result is delivered on the main thread, so its callback cannot run until
            // onCreate returns and the adapters below exist.
            getNextUsersDetails(usersOffset)
            isFromHome = true
        } else
            getUserDetail(userId)

        if (extras.containsKey(IS_FROM_CHAT)) isFromChat = true
        // For users without a subscription, an interstitial is requested at once, and the loaded
        // callback below shows it if it was not yet shown.
        if (!BrilicApplication.user.isSubscribed) {
            Appodeal.show(this, Appodeal.INTERSTITIAL)

            // showChatAds replaces these callbacks when it runs, and after that a newly loaded
            // interstitial is no longer shown automatically.
            Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
                override fun onInterstitialLoaded(isPrecache: Boolean) {
                    if (!isAdShown) {
                        isAdShown = true
                        Appodeal.show(this@ProfileDetailActivity, Appodeal.INTERSTITIAL)
                    }
                    Log.e("Appodeal Profile", "loaded")
                }

                override fun onInterstitialShown() {
                    isAdShown = true
                }

                override fun onInterstitialShowFailed() { Log.e("Appodeal Profile", "failed") }

                override fun onInterstitialClicked() { Log.e("Appodeal Profile", "clicked") }
                override fun onInterstitialFailedToLoad() { Log.e("Appodeal Profile", "failed") }
                override fun onInterstitialClosed() { Log.e("Appodeal Profile", "closed") }
                override fun onInterstitialExpired() { Log.e("Appodeal Profile", "loaded") }
            })
        }


        // Both actions are the ones the receiver's when branch handles.
        val intentFilter =
            IntentFilter("io.veldetro.software.brilic.utils.ACTION_JOINED")
        intentFilter.addAction("io.veldetro.software.brilic.utils.ACTION_LEFT")
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(broadcastReceiver, intentFilter)
        val pagerLayoutParams = findViewById<RelativeLayout>(R.id.pagerLayout).layoutParams
        // The pager's height is taken from the first value of displaySize, in pixels.
        pagerLayoutParams.height = displaySize(this).first.toInt()
        findViewById<RelativeLayout>(R.id.pagerLayout).layoutParams = pagerLayoutParams
        galleryAdapter = UsersGalleryAdapter(this)
        galleryAdapter.delegate = this

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener {
            listedUsers.clear()
            finish()
        }
        findViewById<FloatingActionButton>(R.id.likeBtn).setOnClickListener {
            // Inverts the button's selected state, which displayUserData sets from detail.isLiked.
            sendLike(!findViewById<FloatingActionButton>(R.id.likeBtn).isSelected)
        }
        findViewById<FloatingActionButton>(R.id.createChat)
            .setOnClickListener { startChating() }
        // Chat and like stay disabled until a profile load succeeds; getUserDetail and the page
        // callbacks enable them.
        findViewById<FloatingActionButton>(R.id.createChat).isClickable = false
        findViewById<FloatingActionButton>(R.id.likeBtn).isClickable = false

        // displayUserData sets this adapter again for every profile.
        findViewById<ViewPager>(R.id.viewPager).adapter = galleryAdapter
        giftsAdapter = ProfileGiftsAdapter(this)
        giftsAdapter.setDelegate(this)
        findViewById<RecyclerView>(R.id.giftsList).run {
            layoutManager =
                LinearLayoutManager(this@ProfileDetailActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = giftsAdapter
        }

        findViewById<ImageButton>(R.id.flagUserBtn).setOnClickListener { flagUser() }
        findViewById<FloatingActionButton>(R.id.goNextProfileBtn).setOnClickListener { showNextProfile() }
        findViewById<FloatingActionButton>(R.id.goBackProfileBtn).setOnClickListener { showPreviousProfile() }
        // setOnClickListener made next clickable again; it waits for the first page like the others.
        findViewById<FloatingActionButton>(R.id.goNextProfileBtn).isClickable = false

        // Errors that can no longer be delivered to a disposed subscriber are ignored
        RxJavaPlugins.setErrorHandler {
            // Any other error is rethrown from the handler. The handler is process-wide and is
            // installed again each time this activity is created.
            if (it !is UndeliverableException) throw it
        }
    }

    /**
     * Builds a two-button dialog; each button starts its action and closes the dialog straight
     * away.
     */
    private fun flagUser() {
        val dialogView = layoutInflater.inflate(R.layout.alert_report_user, null)
        val reportBtn = dialogView.findViewById<Button>(R.id.complainUser)
        val blockBtn = dialogView.findViewById<Button>(R.id.blockUser)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create().apply {
                // The transparent window background lets the inflated layout's own background
                // show.
                window!!.decorView.setBackgroundColor(Color.TRANSPARENT)
            }
        reportBtn.setOnClickListener {
            reportUser()
            dialog.dismiss()
        }
        blockBtn.setOnClickListener {
            blockUser()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Reports the profile on screen; on success it shows a confirmation alert and closes the
     * returned response.
     */
    private fun reportUser() {
        val uId = if (isFromHome) users[currentIndex].id else userId
        BrilicApplication.apiInterface().run {
            reportUser(uId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    this@ProfileDetailActivity.showAlert(
                        getString(R.string.report_title),
                        getString(R.string.report_message),
                        getString(R.string.report_button).toUpperCase()
                    ).show()
                    it.close()
                }, {
                    it.printStackTrace()
                    // Only HTTP errors give the user feedback. If handleHTTPError itself throws, a
                    // toast with the error message is shown instead; other errors are only
                    // printed.
                    if (it is HttpException) {
                        try {
                            handleHTTPError(this@ProfileDetailActivity, it)
                        } catch (e: Exception) {
                            Toast.makeText(
                                this@ProfileDetailActivity,
                                it.localizedMessage,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    }
                })
        }
    }

    private fun blockUser() {
        // The id is read before the confirmation dialog opens, and the request is sent only from
        // its positive button.
        val uId = if (isFromHome) users[currentIndex].id else userId
        AlertDialog.Builder(this)
            .setTitle(localize("user_report"))
            .setMessage(localize("user_report_msg"))
            .setPositiveButton(localize("block_user")) { d, _ ->
                BrilicApplication.apiInterface().run {
                    blockUser(uId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            Toast.makeText(
                                this@ProfileDetailActivity,
                                localize("block_success"),
                                Toast.LENGTH_SHORT
                            ).show()
                            it.close()
                        }, {
                            it.printStackTrace()
                            if (it is HttpException) {
                                try {
                                    handleHTTPError(this@ProfileDetailActivity, it)
                                } catch (e: Exception) {
                                    Toast.makeText(
                                        this@ProfileDetailActivity,
                                        it.localizedMessage,
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            }
                        })
                }
                // Closes the dialog right away, without waiting for the request.
                d.dismiss()
            }
            .setNegativeButton(localize("cancel"), null)
            .create()
            .show()
    }

    private fun startChating() {
        startActivity(Intent(this, MessagingActivity::class.java).apply {
            // The chat is opened with the user's id as CHAT_ID.
            putExtra("io.veldetro.software.brilic.ui.chat.CHAT_ID", if (isFromHome) users[currentIndex].id else userId)
            // When opened from a chat, this screen finishes, and FLAG_ACTIVITY_SINGLE_TOP lets a
            // MessagingActivity already at the top of the task take the intent instead of a new
            // copy being started.
            if (isFromChat) {
                finish()
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        })
    }

    /**
     * Example: with ten users loaded and currentIndex 9, the ad check runs and the index becomes
     * 10. That is past lastIndex, so the next page is requested with offset 10 + usersOffset. If
     * the page has users, users[10] is shown; if not, the index is clamped back to 9.
     */
    private fun showNextProfile() {
        if (currentIndex == users.lastIndex) {
            adsProfileCounter = 0
            // At the last loaded profile, users without a subscription see an interstitial under
            // the "Profile details" placement, but only when Appodeal reports one can be shown.
            if (!BrilicApplication.user.isSubscribed && Appodeal.canShow(
                    Appodeal.INTERSTITIAL,
                    "Profile details"
                )
            )
                Appodeal.show(this, Appodeal.INTERSTITIAL, "Profile details")
        }

        // The next button stays disabled while a page is loading, and displayUserData enables it
        // again, so repeated taps cannot raise the index twice during one fetch.
        currentIndex++
        if (currentIndex > users.lastIndex)
            getNextUsersDetails(users.size + usersOffset)
        else
            displayUserData(users[currentIndex])
        // The back button appears once the viewer has moved past the first profile.
        if (currentIndex > 0) findViewById<FloatingActionButton>(R.id.goBackProfileBtn).visibility = View.VISIBLE
    }

    private fun showPreviousProfile() {

        // The index is clamped at 0, so at the first profile users[0] is shown again and the back
        // button hides.
        currentIndex--
        if (currentIndex < 0) currentIndex = 0
        displayUserData(users[currentIndex])
        if (currentIndex <= 0) findViewById<FloatingActionButton>(R.id.goBackProfileBtn).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // In single mode the profile is fetched on every resume, so returning from chat, gallery
        // or gifts shows fresh data. Paging mode keeps its cached list.
        if (!isFromHome) getUserDetail(userId)
        Appodeal.onResume(this, Appodeal.INTERSTITIAL)
        Appodeal.onResume(this, Appodeal.REWARDED_VIDEO)
    }

    /**
     * Chat and like are enabled only after success; on error the exception is only printed and
     * both stay disabled.
     */
    private fun getUserDetail(userId: Int) = BrilicApplication.apiInterface().run {
        getProfileDetail(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                displayUserData(it)
                findViewById<FloatingActionButton>(R.id.createChat).isClickable = true
                findViewById<FloatingActionButton>(R.id.likeBtn).isClickable = true
            }, {
                it.printStackTrace()
            })
    }

    private fun sendLike(like: Boolean) {
        // Selected optimistically before the request; on success set again for the profile the
        // request was for, if it is still on screen. A failure leaves the optimistic state.
        findViewById<FloatingActionButton>(R.id.likeBtn).isSelected = like
        // In paging mode the cached entry is updated at once, so moving away and back shows the
        // new state.
        val uId = if (isFromHome) {
            users[currentIndex].isLiked = like
            users[currentIndex].id
        } else userId
        BrilicApplication.apiInterface().run {
            toggleLike(uId, like)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Compares ids so that a reply arriving after the viewer has moved to another
                    // profile leaves that profile's button alone.
                    if (!isFromHome || users[currentIndex].id == uId) findViewById<FloatingActionButton>(R.id.likeBtn).isSelected = like
                    // The next button is visible only in paging mode. The first cached entry with
                    // this id gets the confirmed state.
                    if (findViewById<FloatingActionButton>(R.id.goNextProfileBtn).visibility == View.VISIBLE) users.firstOrNull { it.id == uId }?.isLiked =
                        like
                    it.close()
                }, {
                    it.printStackTrace()
                })
        }
    }

    /**
     * All four buttons are disabled during the request, and each callback enables its own set
     * again.
     */
    private fun getNextUsersDetails(userOffset: Int) {
        findViewById<FloatingActionButton>(R.id.createChat).isClickable = false
        findViewById<FloatingActionButton>(R.id.likeBtn).isClickable = false
        findViewById<FloatingActionButton>(R.id.goNextProfileBtn).isClickable = false
        findViewById<FloatingActionButton>(R.id.goBackProfileBtn).isClickable = false
        // The stored offset is the base that showNextProfile adds users.size to for the next
        // request.
        usersOffset = userOffset
        page++
        BrilicApplication.apiInterface().run {
            getUsersProfileDetail(userOffset, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Next is not enabled here; displayUserData enables it after drawing the
                    // profile.
                    findViewById<FloatingActionButton>(R.id.createChat).isClickable = true
                    findViewById<FloatingActionButton>(R.id.likeBtn).isClickable = true
                    findViewById<FloatingActionButton>(R.id.goBackProfileBtn).isClickable = true
                    users.addAll(it)
                    // An empty page is the end of the list, so the last profile stays on screen.
                    currentIndex = minOf(currentIndex, users.lastIndex)
                    displayUserData(users[currentIndex])
                }, {
                    it.printStackTrace()
                    // The profile on screen stays the current one.
                    currentIndex = minOf(currentIndex, users.lastIndex)
                    findViewById<FloatingActionButton>(R.id.createChat).isClickable = true
                    findViewById<FloatingActionButton>(R.id.likeBtn).isClickable = true
                    findViewById<FloatingActionButton>(R.id.goNextProfileBtn).isClickable = true
                    findViewById<FloatingActionButton>(R.id.goBackProfileBtn).isClickable = true
                })
        }
    }

    /**
     * Fills every profile view from detail. It needs birthday and country to be non-null, and
     * videoThumb whenever videoFile is set.
     */
    private fun displayUserData(detail: UserDetail) {
        user = detail
        tempUserGallery.clear()
        tempUserGallery.addAll(detail.gallery)
        // Emptying the adapter and setting it on the pager again makes the pager rebuild its pages
        // for the new profile.
        galleryAdapter.clearImages()
        findViewById<ViewPager>(R.id.viewPager).adapter = galleryAdapter
        // The listener is replaced for each profile, so the gift picker always gets the detail on
        // screen.
        findViewById<ImageButton>(R.id.sendGiftBtm).setOnClickListener {
            GiftsFragment.newInstance(detail, this)
                .show(supportFragmentManager, "GiftsFragment")
        }
        findViewById<TextView>(R.id.profileNameSurname).text =
            "${detail.name}, ${detail.birthday!!.getCurrentAge()}"

        // A limit of -1 means no limit, so every language name is joined with ", " and the "..."
        // is never added.
        val allLangs = detail.spokenLanguage.joinToString(", ", "", "", -1, "...") { it.name }
        // Example: city "Lyon" and country "France" give "Lyon, France"; without a city the text
        // is just "France".
        val cityCountry =
            "${if (detail.city != null) "${detail.city!!.name}, " else ""}${detail.country!!.commonName}"
        findViewById<LocalizedTextView>(R.id.profileAboutMe).text = ""

        // The format string gets the place first, then the languages; without languages the place
        // is shown alone.
        if (allLangs.isNotEmpty())
            findViewById<TextView>(R.id.profileDescription).text =
                String.format(localize("s_i_speak_s"), cityCountry, allLangs)
        else findViewById<TextView>(R.id.profileDescription).text = cityCountry
        if (detail.about.isNullOrEmpty()) {
            // An empty about text is replaced by a gender-specific message: "male" gets the male
            // text, and any other value, null included, gets the other.
            findViewById<LocalizedTextView>(R.id.profileAboutMe).text = if (detail.gender == "male")
                String.format(localize("about_empty_text_male"))
            else
                String.format(localize("about_empty_text"))
        } else findViewById<LocalizedTextView>(R.id.profileAboutMe).text = detail.about
        if (detail.avatar != null) {
            // Position 0 always holds the avatar slot: the real avatar with id 0, or a null-image
            // item carrying the gender placeholder.
            val ava = Gallery(0, detail.avatar!!)
            tempUserGallery.add(0, ava)
        } else {
            val placeholderImage = when (detail.gender) {
                "male" -> R.drawable.ic_men_placeholder
                else -> R.drawable.ic_women_placeholder
            }
            val ava = Gallery(0, null)
            ava.imagePlaceHolder = placeholderImage
            tempUserGallery.add(0, ava)
        }
        if (detail.videoFile != null) {
            // The video uses its thumbnail as the image and goes last, which is what didTapOnImage
            // relies on when it drops the final item.
            val vid = Gallery(0, detail.videoThumb!!)
            vid.videoPath = detail.videoFile
            vid.type = Gallery.Type.VIDEO
            tempUserGallery.add(vid)
        }
        val placeHolder = when (detail.gender) {
            "male" -> R.drawable.ic_men_placeholder
            else -> R.drawable.ic_women_placeholder
        }
        // addAll copied references, so these placeholders also reach the items already in
        // tempUserGallery.
        detail.gallery.forEach{ item-> item.imagePlaceHolder = placeHolder }
        galleryAdapter.refreshImages(tempUserGallery)
        findViewById<FloatingActionButton>(R.id.likeBtn).isSelected = detail.isLiked
        findViewById<View>(R.id.status).isSelected = detail.isOnline

        // Covers both null and empty gifts. Only the male case sets a text here; otherwise the
        // no-gifts view keeps its current text.
        if (detail.gifts.isNullOrEmpty()) {
            findViewById<LocalizedTextView>(R.id.profileNoGifts).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.giftsList).visibility = View.GONE
            if(detail.gender == "male") findViewById<LocalizedTextView>(R.id.profileNoGifts).text = String.format(localize("gifts_empty_text_male"))
        } else {
            findViewById<RecyclerView>(R.id.giftsList).visibility = View.VISIBLE
            findViewById<LocalizedTextView>(R.id.profileNoGifts).visibility = View.GONE
        }
        detail.gifts.reverse()
        giftsAdapter.refreshList(detail.gifts)
        // This re-enables next after a page load, since the page callback leaves it disabled.
        findViewById<FloatingActionButton>(R.id.goNextProfileBtn).isClickable = true
    }

    /**
     * Passes a copy of the pager list with the video item removed. Because the video is last,
     * atIndex still points at the same image. Example: avatar, three images and a video make five
     * items, and the gallery gets four.
     */
    override fun didTapOnImage(atIndex: Int) {
        val intent = Intent(this, GalleryActivity::class.java)
        intent.putExtra("index", atIndex)
        val filteredList: ArrayList<Gallery> = ArrayList()
        filteredList.addAll(tempUserGallery)
        if (user.videoFile != null) filteredList.removeAt(filteredList.size - 1)
        intent.putExtra("gallery", filteredList)
        startActivity(intent)
    }

    /**
     * atIndex is not used; the video is identified by its owner's id alone.
     */
    override fun didTapOnVideo(atIndex: Int) {
        val intent = Intent(this, VideoPlayerActivity::class.java)
        // In paging mode the owner is the profile on screen, otherwise the id from the intent.
        intent.putExtra("io.veldetro.software.brilic.ui.VIDEO_OWNER_ID", if (isFromHome) users[currentIndex].id else userId)
        startActivity(intent)
    }

    override fun didTapOnGift(gift: Gift, position: Int) {
        // Example: a balance of 5 and a price of 10 open the credit packs screen without any
        // request. With equal amounts the gift is sent.
        if (BrilicApplication.user.balance < gift.price) {
            startActivity(Intent(this, CreditPacksActivity::class.java))
            return
        }
        val uId = if (isFromHome) users[currentIndex].id else userId
        BrilicApplication.apiInterface().run {
            sendGiftToUser(uId, gift.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    //update adapter
                    giftsAdapter.addItem(it)
                    findViewById<RecyclerView>(R.id.giftsList).visibility = View.VISIBLE
                    findViewById<LocalizedTextView>(R.id.profileNoGifts).visibility = View.GONE
                    // Appends the new gift to the cached profile, so it is still listed when the
                    // viewer pages away and back.
                    if (isFromHome) users[currentIndex].gifts
                        .add(it)
                    else user.gifts.add(it)

                    findViewById<RecyclerView>(R.id.giftsList).scrollToPosition(0)
                }, {
                    it.printStackTrace()
                    if (it is HttpException) {
                        try {
                            // The error body is read as JSON with a "detail" field. "watch_ads"
                            // starts an ad, "insufficient_balance" opens credit packs, and any
                            // other value is used as a localization key for a toast. A missing
                            // body, non-JSON text or a missing field ends in the catch and is only
                            // logged.
                            it.response()?.run {
                                val errorBody = errorBody()!!
                                val jsonError = JSONObject(errorBody.string())
                                when(jsonError.getString("detail")){
                                    "watch_ads" -> {
                                        showChatAds()
                                        return@subscribe
                                    }
                                    "insufficient_balance" -> {
                                        startActivity(Intent(this@ProfileDetailActivity, CreditPacksActivity::class.java))
                                        return@subscribe
                                    }
                                }
                                Toast.makeText(
                                    this@ProfileDetailActivity,
                                    localize(jsonError.getString("detail")),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            Log.e("Send Gift Err", e.localizedMessage)
                        }
                    } else {
                        Log.e("Send Gift Err", it.localizedMessage)
                    }
                })
        }
    }

    /**
     * Shows a rewarded video if one is loaded, otherwise an interstitial. The callbacks are set
     * after the show call and replace those from onCreate.
     */
    private fun showChatAds() {
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) Appodeal.show(
            this@ProfileDetailActivity,
            Appodeal.REWARDED_VIDEO
        )
        else Appodeal.show(this@ProfileDetailActivity, Appodeal.INTERSTITIAL)
        Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
            override fun onRewardedVideoClicked() {
                Log.e("Appodeal Rewarded", "clicked")
            }

            // The counter reset is broadcast only when a rewarded video plays to the end; closing
            // it early sends nothing.
            override fun onRewardedVideoFinished(amount: Double, currency: String) {
                Log.d("Appodeal", "Finished")
                LocalBroadcastManager.getInstance(this@ProfileDetailActivity).sendBroadcast(Intent(
                    "io.veldetro.software.brilic.utils.ACTION_RESET_COUNTER"
                ))
            }

            override fun onRewardedVideoClosed(finished: Boolean) {
                Log.e("Appodeal", "closed")
            }

            override fun onRewardedVideoExpired() {
                Log.e("Appodeal", "expired")
            }

            override fun onRewardedVideoLoaded(isPrecache: Boolean) {
                Log.e("Appodeal", "loaded")

            }

            override fun onRewardedVideoFailedToLoad() {
                Log.e("Appodeal", "failed")
            }

            override fun onRewardedVideoShown() {
                Log.e("Appodeal", "shown")

            }

            override fun onRewardedVideoShowFailed() {
                Log.e("Appodeal", "failed")
            }
        })
        Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
            override fun onInterstitialLoaded(isPrecache: Boolean) {
                Log.e("Appodeal Interstitial", "Loaded")
            }

            override fun onInterstitialShown() {
                Log.e("Appodeal Interstitial", "shown")

            }

            override fun onInterstitialShowFailed() {
                Log.e("Appodeal Interstitial", "failed")
            }

            override fun onInterstitialClicked() {
                Log.e("Appodeal Interstitial", "clicked")
            }

            override fun onInterstitialFailedToLoad() {
                Log.e("Appodeal Interstitial", "failed")
            }

            override fun onInterstitialClosed() {
                Log.e("Appodeal Interstitial", "closed")
                // For the interstitial path the same reset is broadcast on close, whether or not
                // the ad was watched.
                LocalBroadcastManager.getInstance(this@ProfileDetailActivity).sendBroadcast(Intent(
                    "io.veldetro.software.brilic.utils.ACTION_RESET_COUNTER"
                ))
            }

            override fun onInterstitialExpired() {
                Log.e("Appodeal Interstitial", "expired")
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    /**
     * Taps on a received gift have no effect here.
     */
    override fun didTapOnProfileGift(giftData: GiftData, position: Int) {
    }


    /**
     * Intent keys: USER_ID is required, USER_OFFSET turns on paging mode, and only the presence of
     * IS_FROM_CHAT is checked.
     */
    companion object {
        const val USER_ID = "io.veldetro.software.brilic.ui.profile.USER_ID"
        const val USER_OFFSET = "io.veldetro.software.brilic.ui.profile.USER_OFFSET"
        const val IS_FROM_CHAT = "io.veldetro.software.brilic.ui.profile.IS_FROM_CHAT"
    }
}
