/*
 * Hosts the app's main screen: a bottom tab bar that swaps fragments in a single container, plus
 * pulsing badges that flag unread messages and new likes. Badge state comes from the
 * BrilicApplication flags, read in both onCreate and onResume. It is updated live by two local
 * broadcast receivers, which are registered in onCreate and unregistered in onDestroy. onResume
 * also shows the free-trial screen at most once per activity instance. It then forwards
 * notification extras on the launch or new intent to the chat, profile or notification screen,
 * removing them so they do not fire again.
 */
package io.veldetro.software.brilic.ui.main

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.BounceInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.airbnb.lottie.LottieAnimationView
import com.appodeal.ads.Appodeal
import com.appodeal.ads.Native

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.ChatMessage
import io.veldetro.software.brilic.ui.NotificationActivity
import io.veldetro.software.brilic.ui.chat.ChatFragment
import io.veldetro.software.brilic.ui.chat.MessagingActivity
import io.veldetro.software.brilic.ui.favorites.FavoritesFragment
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity
import io.veldetro.software.brilic.ui.profile.ProfileFragment
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.ParentActivity
import io.veldetro.software.brilic.utils.ParentFragment
import io.veldetro.software.brilic.utils.setFullScreen
import io.veldetro.software.brilic.utils.showCreditsAlert

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : ParentActivity(), View.OnClickListener {

    // Set after the free-trial screen is started, so later onResume calls in this same activity
    // instance do not open it again.
    private var trialWasShown = false

    // Identifies the active tab so onClick can skip replacing a fragment that is already shown.
    enum class CurrentFragment {
        FIND, CHAT, FAVORITES, PROFILE
    }

    private var currentFragment: CurrentFragment = CurrentFragment.FIND

    // Chat, favorites and profile tabs reuse these single instances, while the home tab builds a
    // new HomePageFragment on each switch.
    private val chatFragment = ChatFragment()
    private val favoritesFragment = FavoritesFragment()
    private val profileFragment = ProfileFragment()

    // Tab containers and their images are filled in onCreate in matching order: home, chat, likes,
    // account.
    private val buttons: MutableList<ViewGroup> = mutableListOf()
    private val buttonsImg: MutableList<ImageButton> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreen(this, 1)
        setContentView(R.layout.activity_main)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        replaceFragment(HomePageFragment.newInstance())
        // Ad settings and the disabled network are applied before initialize, and the same ad type
        // mask is later passed to Appodeal.onResume.
        Appodeal.disableLocationPermissionCheck()
        Appodeal.setNativeAdType(Native.NativeAdType.NoVideo)
        Appodeal.disableNetwork(this, "vungle")
        Appodeal.initialize(
            this,
            "YOUR_APPODEAL_APP_KEY",
            Appodeal.INTERSTITIAL or Appodeal.REWARDED_VIDEO or Appodeal.NATIVE
        )

        // Register broadcast receiver for new messages
        val intentFilter = IntentFilter("io.veldetro.software.brilic.utils.ACTION_MESSAGE")
        // Each receiver registered here is unregistered in onDestroy; dropping either call would
        // leave a receiver registered after the activity is destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)

        // Register broadcast receiver for new likes and received credits
        val likeFilter = IntentFilter("io.veldetro.software.brilic.utils.ACTION_LIKE")
        // One receiver handles both likes and credit grants, choosing its branch by action.
        likeFilter.addAction("io.veldetro.software.brilic.utils.ACTION_CREDITS_RECEIVED")
        LocalBroadcastManager.getInstance(this).registerReceiver(likeBroadcastReceiver, likeFilter)

        val accountButton = findViewById<FrameLayout>(R.id.accountBtn)
        accountButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY))

        buttonsImg.addAll(mutableListOf(
            findViewById(R.id.homeBtnImg),
            findViewById(R.id.chatBtnImg),
            findViewById(R.id.likesBtnImg),
            findViewById(R.id.accountBtnImg))
        )

        buttons.addAll(mutableListOf(
            findViewById<ViewGroup>(R.id.homeBtn),
            findViewById<ViewGroup>(R.id.chatBtn),
            findViewById<ViewGroup>(R.id.likesBtn),
            findViewById<ViewGroup>(R.id.accountBtn))
        )

        // The activity is the click listener for every tab container, and onClick routes by view
        // id.
        for (v in buttons) {
            v.setOnClickListener(this)
        }

        // Home is the starting tab, so its image starts selected to match the initial
        // HomePageFragment and currentFragment value of FIND.
        val home: ImageButton = findViewById(R.id.homeBtnImg)
        home.isSelected = true

        // Badges reflect state set before this activity existed, for example a message that
        // arrived while it was not running.
        if (BrilicApplication.user.unreadMessages) {
            startPulseAnimation()
        } else {
            stopPulseAnimation()
        }

        if (BrilicApplication.isLike) {
            startLikePulseAnimation()
        } else {
            stopLikePulseAnimation()
        }
    }

    override fun onResume() {
        super.onResume()

        // The trial is offered only to users who have neither taken the free trial nor subscribed,
        // and only once thanks to trialWasShown.
        if (!trialWasShown && !BrilicApplication.user.didTakeFreeTrial && !BrilicApplication.user.isSubscribed) {
            val freeTrial = Intent(this, FreeTrialActivity::class.java)
            startActivity(freeTrial)
            trialWasShown = true
        }

        // Repeated from onCreate because the flags may have changed while another screen was in
        // front.
        if (BrilicApplication.isLike) {
            startLikePulseAnimation()
        } else {
            stopLikePulseAnimation()
        }

        if (BrilicApplication.user.unreadMessages) {
            startPulseAnimation()
        } else {
            stopPulseAnimation()
        }

        Appodeal.onResume(this, Appodeal.INTERSTITIAL or Appodeal.REWARDED_VIDEO or Appodeal.NATIVE)

        // With no argument this checks the activity's own launch intent, using the default
        // parameter.
        checkIfNeedToStartChat()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        checkIfNeedToStartChat(intent)
    }

    // Picks one target per call, in order: chat (user_id without was_liked), liked profile
    // (user_id with was_liked), then admin push. For example, user_id 42 with no was_liked opens
    // MessagingActivity with CHAT_ID 42 and removes user_id, so the next onResume does not reopen
    // the chat.
    private fun checkIfNeedToStartChat(newIntent: Intent = intent) {
        if (newIntent.hasExtra("user_id") && !newIntent.hasExtra("was_liked")) {
            val id = newIntent.extras!!.getInt("user_id")
            val startChatIntent = Intent(this, MessagingActivity::class.java).apply {
                putExtra("io.veldetro.software.brilic.ui.chat.CHAT_ID", id)
            }
            startActivity(startChatIntent)

            // Remove extras from intent
            newIntent.removeExtra("user_id")
        } else if (newIntent.hasExtra("user_id") && newIntent.hasExtra("was_liked")) {
            // A like notification opens the liker's profile, which counts as seeing the like, so
            // the like badge is cleared and the flag reset.
            val id = newIntent.extras!!.getInt("user_id")
            val startProfileIntent = Intent(this, ProfileDetailActivity::class.java).apply {
                putExtra("io.veldetro.software.brilic.ui.profile.USER_ID", id)
            }

            startActivity(startProfileIntent)

            stopLikePulseAnimation()
            BrilicApplication.isLike = false

            // Remove extras from intent
            newIntent.removeExtra("user_id")
            newIntent.removeExtra("was_liked")
        } else if (newIntent.hasExtra("push_admin")) {
            // Admin pushes carry no payload here; only the NotificationActivity screen is opened.
            val notificationIntent = Intent(this, NotificationActivity::class.java)
            startActivity(notificationIntent)

            // Remove from intent
            newIntent.removeExtra("push_admin")
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.homeBtn -> {
                // Tapping the active tab again does not replace its fragment, but the selection
                // and bounce below still run.
                if (currentFragment != CurrentFragment.FIND) {
                    replaceFragment(HomePageFragment.newInstance())
                }
                currentFragment = CurrentFragment.FIND
            }
            R.id.chatBtn -> {
                if (currentFragment != CurrentFragment.CHAT) {
                    replaceFragment(chatFragment)
                }
                currentFragment = CurrentFragment.CHAT
            }
            R.id.likesBtn -> {
                if (currentFragment != CurrentFragment.FAVORITES) {
                    replaceFragment(favoritesFragment)
                }
                currentFragment = CurrentFragment.FAVORITES

                // Opening the likes tab counts as seeing new likes, so the badge and global flag
                // are cleared.
                stopLikePulseAnimation()
                BrilicApplication.isLike = false
            }
            R.id.accountBtn -> {
                if (currentFragment != CurrentFragment.PROFILE) {
                    replaceFragment(profileFragment)
                }
                currentFragment = CurrentFragment.PROFILE
            }
        }

        // The image whose tag equals the clicked container's tag becomes selected and all others
        // are deselected, so tags on containers and images must match in the layout.
        buttonsImg.forEach {
            it.isSelected = it.tag == view.tag
        }

        bounceView(view)
    }

    // Pops back stack entries first so the new tab does not sit on top of screens pushed inside
    // the previous tab.
    private fun replaceFragment(fragment: ParentFragment) {
        // Clear the back stack before switching tabs
        val currentFragmentCount = supportFragmentManager.backStackEntryCount
        if (currentFragmentCount > 0) {
            for (i in 0..supportFragmentManager.backStackEntryCount) {
                supportFragmentManager.popBackStack()
            }
        }

        val ft = supportFragmentManager.beginTransaction()
        // The fragment's class name is used as its tag, so each tab type can be found by tag in
        // the manager.
        ft.replace(R.id.mainContainer, fragment, fragment::class.java.name)
        ft.commit()
    }

    // Scales the tapped tab from half size to full over 600 ms, and the bounce interpolator makes
    // it overshoot and settle.
    private fun bounceView(view: View) {
        val animatorX = ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1f)
        val animatorY = ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1f)
        val animatorSet = AnimatorSet()
        animatorSet.duration = 600
        animatorSet.playTogether(animatorX, animatorY)
        animatorSet.interpolator = BounceInterpolator()
        animatorSet.start()
    }

    // Pulses the chat badge only for messages whose sender differs from the logged-in user, so the
    // user's own sent messages do not trigger it.
    private val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "io.veldetro.software.brilic.utils.ACTION_MESSAGE" -> {
                    // Expects the message parcelable in the extras and reads its sender.
                    val user = intent.extras!!.getParcelable<ChatMessage>("io.veldetro.software.brilic.utils.KEY_MESSAGE")!!.user
                    if (user.id != BrilicApplication.user.id) {
                        startPulseAnimation()
                    }
                }
            }
        }
    }

    // Each animator is created lazily on first start and then reused, so repeated start calls
    // restart one animator rather than stacking new ones.
    private var scaleAnimation: ObjectAnimator? = null
    private var likeScaleAnimation: ObjectAnimator? = null
    // Each 800 ms cycle grows pulseView to 4 times its size while fading it out, then restarts
    // endlessly until stopPulseAnimation cancels it.
    fun startPulseAnimation() {
        pulseView.visibility = View.VISIBLE
        chatPulseTopView.visibility = View.VISIBLE

        // Only the target values are given, so the animation starts from the view's current scale
        // and alpha.
        if (scaleAnimation == null) {
            scaleAnimation = ObjectAnimator.ofPropertyValuesHolder(
                pulseView,
                PropertyValuesHolder.ofFloat("scaleX", 4f),
                PropertyValuesHolder.ofFloat("scaleY", 4f),
                PropertyValuesHolder.ofFloat("alpha", 0f)
            )
        }

        scaleAnimation!!.duration = 800
        scaleAnimation!!.interpolator = AccelerateDecelerateInterpolator()
        scaleAnimation!!.repeatCount = ObjectAnimator.INFINITE
        scaleAnimation!!.repeatMode = ObjectAnimator.RESTART
        scaleAnimation!!.start()
    }

    // Same pulse as the chat badge, driven by its own animator on likePulseView so the two badges
    // run independently.
    fun startLikePulseAnimation() {
        likePulseView.visibility = View.VISIBLE
        likePulseTopView.visibility = View.VISIBLE

        if (likeScaleAnimation == null) {
            likeScaleAnimation = ObjectAnimator.ofPropertyValuesHolder(
                likePulseView,
                PropertyValuesHolder.ofFloat("scaleX", 4f),
                PropertyValuesHolder.ofFloat("scaleY", 4f),
                PropertyValuesHolder.ofFloat("alpha", 0f)
            )
        }

        likeScaleAnimation!!.duration = 800
        likeScaleAnimation!!.interpolator = AccelerateDecelerateInterpolator()
        likeScaleAnimation!!.repeatCount = ObjectAnimator.INFINITE
        likeScaleAnimation!!.repeatMode = ObjectAnimator.RESTART
        likeScaleAnimation!!.start()
    }

    // Works even if the like pulse was never started, because the animator may still be null and
    // the call is skipped.
    fun stopLikePulseAnimation() {
        likeScaleAnimation?.cancel()
        likePulseView.visibility = View.GONE
        likePulseTopView.visibility = View.GONE
    }

    // Hiding the views as well as cancelling keeps a stopped badge from staying visible mid-pulse.
    fun stopPulseAnimation() {
        scaleAnimation?.cancel()
        pulseView.visibility = View.GONE
        chatPulseTopView.visibility = View.GONE
    }

    private var heartAnimation: LottieAnimationView? = null
    // A like both starts the badge and sets the global flag, so onResume and onCreate can restore
    // the badge later.
    private val likeBroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "io.veldetro.software.brilic.utils.ACTION_LIKE" -> {
                    startLikePulseAnimation()
                    BrilicApplication.isLike = true
                }
                "io.veldetro.software.brilic.utils.ACTION_CREDITS_RECEIVED" -> {
                    // Credit broadcasts must carry both "reason" and "amount" as strings, and both
                    // are passed through to the alert.
                    val reason = intent.extras!!.getString("reason")!!
                    val amount = intent.extras!!.getString("amount")!!
                    this@MainActivity.showCreditsAlert(reason, amount)
                }
            }
        }
    }

    // Unregisters both receivers registered in onCreate, so no broadcast reaches this activity
    // after it is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(likeBroadcastReceiver)
    }
}
