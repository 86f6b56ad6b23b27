/*
 * Checks the live main activity's shell: bottom tab buttons swap the fragment in the main
 * container, badges appear after socket and REST events, a credits dialog is shown, and
 * notification taps route to the screens they name. Events are raised as other stub users, either
 * by emitting on a socket opened for them or by calling the REST API with their token.
 */
package io.veldetro.software.brilic

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import io.veldetro.software.brilic.ui.NotificationActivity
import io.veldetro.software.brilic.ui.chat.ChatFragment
import io.veldetro.software.brilic.ui.chat.MessagingActivity
import io.veldetro.software.brilic.ui.favorites.FavoritesFragment
import io.veldetro.software.brilic.ui.main.HomePageFragment
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity
import io.veldetro.software.brilic.ui.profile.ProfileFragment
import io.veldetro.software.brilic.utils.BrilicApplication
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    @Before
    fun setUp() {
        // the own-profile tab resets its menu Spinner in onItemSelected; a real Spinner calls back only on a change
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        AppHarness.reset()
    }

    /**
     * Emits a text message for chat 62 over a socket opened as user from.
     */
    private fun chat(from: Int, token: String, text: String) =
        AppHarness.socketAs(from, token).emit("chat_message", """{"chat_id":62,"message_type":"text","message_text":"$text"}""")

    @Test
    fun tabsSwapFragmentsAndBadgesFollowSocketEvents() {
        // openMainLive returns a controller, whose get() gives the running MainActivity.
        val main = AppHarness.openMainLive(3, "token-clara").get()
        val chatBadge = main.findViewById<View>(R.id.chatPulseTopView)
        val likeBadge = main.findViewById<View>(R.id.likePulseTopView)
        assertEquals(View.GONE, chatBadge.visibility)
        // ben writes to clara, felix likes her, her first "about" earns credits
        chat(2, "token-ben", "Ahoy")
        assertTrue(AppHarness.idleUntil { chatBadge.visibility == View.VISIBLE })
        AppHarness.call("POST", "apps/user/toggle-like", "token-felix", "user_id=3&like=true")
        assertTrue(AppHarness.idleUntil { likeBadge.visibility == View.VISIBLE })
        // The signed-in token is read from the app instance, so this update counts as the viewing
        // user's own.
        AppHarness.call("POST", "account/update", BrilicApplication.instance.userToken!!, "about_me=Hi")
        assertTrue(AppHarness.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals("100 credits", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.amountLabel).text.toString())

        // Each pair is a tab button and the fragment class it must place in mainContainer; home
        // comes last, so its icon must end up selected.
        for ((tab, cls) in listOf(R.id.chatBtn to ChatFragment::class.java, R.id.likesBtn to FavoritesFragment::class.java,
                R.id.accountBtn to ProfileFragment::class.java, R.id.homeBtn to HomePageFragment::class.java)) {
            main.findViewById<View>(tab).performClick()
            assertTrue(AppHarness.idleUntil { cls.isInstance(main.supportFragmentManager.findFragmentById(R.id.mainContainer)) })
            // opening the likes clears their badge
            if (tab == R.id.likesBtn) assertEquals(View.GONE, likeBadge.visibility)
        }
        assertTrue(main.findViewById<View>(R.id.homeBtnImg).isSelected)
    }

    @Test
    fun notificationTapsOpenTheScreenTheyName() {
        val main = AppHarness.openMainLive(2, "token-ben")
        val manager = shadowOf(main.get().getSystemService(NotificationManager::class.java))
        // Waits for a notification, returns the intent held by its content PendingIntent, and
        // cancels all notifications so the next call waits for a new one.
        fun tap(): Intent {
            AppHarness.idleUntil { manager.allNotifications.isNotEmpty() }
            return shadowOf(manager.allNotifications.last().contentIntent).savedIntent.also { main.get().getSystemService(NotificationManager::class.java).cancelAll() }
        }
        // felix's like opens his profile; clara's message opens the chat with her; an admin push the notifications
        AppHarness.call("POST", "apps/user/toggle-like", "token-felix", "user_id=2&like=true")
        // Handing that intent to the running activity as a new intent replays the tap; the screen
        // it starts carries the target's id.
        main.newIntent(tap())
        assertEquals(6, AppHarness.started(ProfileDetailActivity::class.java)!!.getIntExtra(ProfileDetailActivity.USER_ID, 0))
        chat(3, "token-clara", "Hey")
        main.newIntent(tap())
        assertEquals(3, AppHarness.started(MessagingActivity::class.java)!!.getIntExtra("io.veldetro.software.brilic.ui.chat.CHAT_ID", 0))
        // This intent needs no notification: the push_admin extra alone must make the activity
        // open the notifications screen.
        main.newIntent(Intent(main.get(), MainActivity::class.java).putExtra("push_admin", "push_admin"))
        assertNotNull(AppHarness.started(NotificationActivity::class.java))
    }
}
