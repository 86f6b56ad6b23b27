/*
 * Covers push messages and socket events, checking what notification each produces, where tapping
 * it leads, push token handling, and that events from other users reach the app once. Push
 * messages are fed straight into a freshly built MessagingService, and the posted notifications
 * are read back through the NotificationManager shadow. Socket tests sign a user in, which yields
 * the SocketService that tearDown destroys. A Peer connects as ben to send events and record those
 * it receives. HTTP calls as other users go through the post helper, so events can also come from
 * the server's API.
 */
package io.veldetro.software.brilic

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import io.veldetro.software.brilic.ui.NotificationActivity
import io.veldetro.software.brilic.ui.chat.MessagingActivity
import io.veldetro.software.brilic.ui.profile.ProfileDetailActivity
import io.veldetro.software.brilic.utils.SocketService
import io.veldetro.software.brilic.utils.push.MessagingService
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PushAndSocketTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Kept as fields so tearDown can stop the service and ben's socket even when a test fails
     * midway.
     */
    private var service: SocketService? = null
    private var ben: AppHarness.Peer? = null

    @Before
    fun setUp() { AppHarness.reset(); AppHarness.dropLocalReceivers() }

    @After
    fun tearDown() { service?.onDestroy(); ben?.socket?.disconnect() }

    /**
     * Title and text are read from the notification extras. toString turns a missing value into
     * "null".
     */
    private fun Notification.texts() = listOf(extras.getCharSequence(Notification.EXTRA_TITLE).toString(), extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    /**
     * Each push gets a newly created service instance.
     */
    private fun messaging() = Robolectric.buildService(MessagingService::class.java).create().get()

    /** Taps notification [id]: the main screen opens and sends the user on; returns where to. */
    private fun tap(id: Int): Intent {
        notifications.getNotification(id).contentIntent.send()
        AppHarness.nextActivity()
        return shadowOf(app).nextStartedActivity
    }

    private fun post(token: String, path: String, vararg form: Pair<String, String>) {
        // Builds a form-encoded body from the pairs and POSTs to the server_url resource plus
        // "api/" plus the path, with a Token authorization header. The response is closed unread.
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        OkHttpClient().newCall(Request.Builder().url(app.getString(R.string.server_url) + "api/" + path)
            .header("Authorization", "Token $token").post(body).build()).execute().close()
    }

    @Test
    fun pushPostsTheLocalizedTextOfItsActionAndTheTapOpensTheRightScreen() {
        // signedIn returns a pair whose second item is the running socket service.
        service = AppHarness.signedIn(2, "token-ben").second
        // Seven pushes. Each object_id is its index, which is the notification id read back below.
        // Only the first two carry a user_id, 1 and 2.
        val pushes = listOf("action_message" to "Anna", "was_liked" to "Clara", "gift_received" to "Clara", "message_file" to "Clara",
            "top_finished" to "", "need_photo" to "", "none" to "Hello")
        pushes.forEachIndexed { i, (action, title) ->
            messaging().onMessageReceived(RemoteMessage.Builder("fcm").setData(mapOf("object_id" to "$i", "action" to action,
                "message_title" to title, "message_body" to "Body $i") + if (i < 2) mapOf("user_id" to "${i + 1}") else mapOf()).build())
        }
        // Known actions get localized titles and texts, such as "Clara liked you". need_photo
        // replaces only the title. action_message and the unknown "none" keep the given title and
        // body.
        assertEquals(listOf(listOf("Anna", "Body 0"), listOf("New like", "Clara liked you"), listOf("New gift", "Clara sent you a gift"),
            listOf("Clara", "Clara sent you a photo"), listOf("Top user week ended", "Your week as a top user has ended."),
            listOf("Upload a profile photo to earn credits.", "Body 5"), listOf("Hello", "Body 6")), pushes.indices.map { notifications.getNotification(it).texts() })
        val chat = tap(0)
        // The message push opens the chat with user 1, from its user_id.
        assertEquals(listOf(MessagingActivity::class.java.name, 1), listOf(chat.component!!.className, chat.getIntExtra(MessagingActivity.userIdKey, 0)))
        assertEquals(ProfileDetailActivity::class.java.name, tap(1).component!!.className)
        assertEquals(NotificationActivity::class.java.name, tap(6).component!!.className)
        // A later push about the same object sends the tap where the later one says.
        messaging().onMessageReceived(RemoteMessage.Builder("fcm").setData(mapOf("object_id" to "0", "action" to "action_message",
            "message_title" to "Clara", "message_body" to "Hi", "user_id" to "3")).build())
        assertEquals(3, tap(0).getIntExtra(MessagingActivity.userIdKey, 0))
    }

    @Test
    fun newPushTokenIsKeptAndSentOnlyWhenSignedIn() {
        val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Before login the token is only saved in app_prefs under push_token.
        messaging().onNewToken("push-1")
        assertEquals("push-1", prefs.getString("push_token", null))
        AppHarness.loginAs(2, "token-ben")
        messaging().onNewToken("push-2")
        assertEquals("push-2", prefs.getString("push_token", null))
        val tokens = StubServer.state().user(2).pushTokens
        // The list must equal exactly push-2, so push-1, received while signed out, was never sent
        // to the server.
        assertTrue(AppHarness.idleUntil { synchronized(StubServer.state()) { tokens.toList() == listOf("push-2") } })
    }

    @Test
    fun socketEventsFromOthersNotifyOnceAndReachOpenScreens() {
        // The also block stores the peer in the class field for tearDown. The local val is used in
        // the test body.
        val ben = AppHarness.Peer("token-ben").also { ben = it }
        service = AppHarness.signedIn(1, "token-anna").second
        val got = mutableListOf<String>()
        val actions = listOf("MESSAGE", "LIKE", "GIFT").map { "io.veldetro.software.brilic.utils.ACTION_$it" }
        // Records the action of each local broadcast, to check that each socket event reaches open
        // screens.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { got += i.action!! }
        }, IntentFilter().apply { actions.forEach { addAction(it) } })
        // A second start, as when a chat screen resumes: the service keeps one connection.
        val joins = ben.got.count { it.first == "join" }
        service!!.onStartCommand(Intent(), 0, 2)
        AppHarness.idleUntil { ben.got.count { it.first == "join" } > joins }

        // Three events from three paths: ben's socket message, clara's like over HTTP, and ben's
        // gift over HTTP.
        ben.send("chat_message", "chat_id" to 61, "message_type" to "text", "message_text" to "Are you there?", "client_data" to 5L)
        post("token-clara", "apps/user/toggle-like", "user_id" to "1", "like" to "true")
        post("token-ben", "apps/user/gifts/send", "user_id" to "1", "gift_id" to "1")
        AppHarness.idleUntil { got.size >= 3 && notifications.allNotifications.size >= 3 }
        // Sorted equality means each action was broadcast exactly once, with no duplicates from
        // the second start.
        assertEquals(actions.sorted(), got.sorted())
        // Comparing as a set ignores order. Each event's notification must carry the sender's name
        // or the localized text.
        assertEquals(setOf(listOf("Ben", "Are you there?"), listOf("New like", "Clara liked you"), listOf("New gift", "Ben sent you a gift")),
            notifications.allNotifications.map { it.texts() }.toSet())
    }
}
