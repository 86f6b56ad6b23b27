package io.veldetro.software.brilic

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.github.nkzawa.socketio.client.Socket
import io.veldetro.software.brilic.ui.NotificationActivity
import io.veldetro.software.brilic.ui.chat.ChatFragment
import io.veldetro.software.brilic.ui.chat.MessagingActivity
import io.veldetro.software.brilic.ui.favorites.FavoritesFragment
import io.veldetro.software.brilic.ui.main.HomePageFragment
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity
import io.veldetro.software.brilic.ui.profile.ProfileFragment
import io.veldetro.software.brilic.utils.BrilicApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    private val sockets = mutableListOf<Socket>()

    @Before
    fun setUp() {
        // the own-profile tab's menu resets its Spinner in onItemSelected; the real Spinner calls back only on a change
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        AppHarness.reset()
    }

    @After
    fun tearDown() = sockets.forEach { it.disconnect() }

    private fun other(id: Int, token: String) = AppHarness.socketAs(id, token).also { sockets.add(it) }

    @Test
    fun tabsSwapFragmentsAndBadgesFollowSocketEvents() {
        val main = AppHarness.openMain(3, "token-clara").get()
        val chatBadge = main.findViewById<View>(R.id.chatPulseTopView)
        val likeBadge = main.findViewById<View>(R.id.likePulseTopView)
        assertEquals(View.GONE, chatBadge.visibility)
        // ben writes to clara, felix likes her, and her first "about" earns credits (her token is the refreshed one)
        other(2, "token-ben").emit("chat_message", """{"chat_id":62,"message_type":"text","message_text":"Ahoy"}""")
        assertTrue(AppHarness.idleUntil { chatBadge.visibility == View.VISIBLE })
        AppHarness.call("POST", "apps/user/toggle-like", "token-felix", "user_id=3&like=true")
        assertTrue(AppHarness.idleUntil { likeBadge.visibility == View.VISIBLE })
        AppHarness.call("POST", "account/update", BrilicApplication.instance.userToken!!, "about_me=Hi")
        assertTrue(AppHarness.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals("100 credits", ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(R.id.amountLabel).text.toString())

        fun shown() = main.supportFragmentManager.findFragmentById(R.id.mainContainer)
        for ((tab, cls) in listOf(R.id.chatBtn to ChatFragment::class.java, R.id.likesBtn to FavoritesFragment::class.java,
                R.id.accountBtn to ProfileFragment::class.java, R.id.homeBtn to HomePageFragment::class.java)) {
            main.findViewById<View>(tab).performClick()
            assertTrue(AppHarness.idleUntil { cls.isInstance(shown()) })
            if (tab == R.id.likesBtn) assertEquals(View.GONE, likeBadge.visibility)
        }
        assertTrue(main.findViewById<View>(R.id.homeBtnImg).isSelected)
    }

    @Test
    fun notificationTapsOpenTheScreenTheyName() {
        val main = AppHarness.openMain(2, "token-ben")
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun tap(): Intent {
            AppHarness.idleUntil { shadowOf(manager).allNotifications.isNotEmpty() }
            return shadowOf(shadowOf(manager).allNotifications.last().contentIntent).savedIntent.also { manager.cancelAll() }
        }
        // a like (felix) opens his profile; a message (clara) opens the chat with her
        AppHarness.call("POST", "apps/user/toggle-like", "token-felix", "user_id=2&like=true")
        main.newIntent(tap())
        assertEquals(6, AppHarness.started(ProfileDetailActivity::class.java)!!.getIntExtra(ProfileDetailActivity.USER_ID, 0))
        other(3, "token-clara").emit("chat_message", """{"chat_id":62,"message_type":"text","message_text":"Hey"}""")
        main.newIntent(tap())
        assertEquals(3, AppHarness.started(MessagingActivity::class.java)!!.getIntExtra("io.veldetro.software.brilic.ui.chat.CHAT_ID", 0))
        // an admin push names no user
        main.newIntent(Intent(main.get(), MainActivity::class.java).putExtra("push_admin", "push_admin"))
        assertTrue(AppHarness.started(NotificationActivity::class.java) != null)
    }
}
