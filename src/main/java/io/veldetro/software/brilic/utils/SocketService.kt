/*
 * Keeps one Socket.IO connection open from a started Android service and relays traffic between it
 * and the rest of the app through LocalBroadcastManager. Incoming server events are parsed by
 * Jackson into model objects and rebroadcast as local intents named by the companion constants.
 * Some of them also raise app notifications through the application object. In the other
 * direction, a local receiver registered in onCreate turns app intents into socket emits. onCreate
 * builds the first socket, and each onStartCommand disconnects it and replaces it, while onDestroy
 * unregisters the receiver and closes whichever socket is current.
 */
package io.veldetro.software.brilic.utils

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.exc.InvalidFormatException
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.ChatMessage
import io.veldetro.software.brilic.models.Favorite
import io.veldetro.software.brilic.models.GiftData
import io.veldetro.software.brilic.models.TicketChatMessage
import io.veldetro.software.brilic.models.User

import org.json.JSONObject

/**
 * A started, unbound service: onBind returns null, so clients talk to it only through local
 * broadcasts whose action strings and extra keys are the companion constants.
 */
class SocketService : Service() {
    // Socket
    private lateinit var socket: Socket
    /**
     * Rebuilt on every start command, so each new socket picks up the token the application holds
     * at that moment.
     */
    private lateinit var socketOpts: IO.Options

    /**
     * One ObjectMapper, created in onCreate, is shared by every handler that turns a JSONObject
     * payload into a model.
     */
    private lateinit var mapper: ObjectMapper

    private var isInChat: Boolean = false
    /**
     * Id of the user whose chat is open, as set by an ACTION_IN_CHAT intent. It starts at 0 until
     * one arrives. A chat message from this id is still broadcast, but it raises no notification.
     */
    private var userChatID: Int = 0

    companion object {
        /**
         * Every constant is the package name plus a suffix. Only the actions added to the
         * IntentFilter in onCreate reach the receiver; the rest are broadcast by this service.
         * ACTION_JOINED is both broadcast and registered, but the receiver's when has no branch
         * for it, so the service ignores its own join broadcasts.
         */
        const val ACTION_JOINED = "io.veldetro.software.brilic.utils" + ".ACTION_JOINED"
        const val ACTION_MESSAGE = "io.veldetro.software.brilic.utils" + ".ACTION_MESSAGE"
        const val ACTION_GIFT = "io.veldetro.software.brilic.utils" + ".ACTION_GIFT"
        const val ACTION_LEFT = "io.veldetro.software.brilic.utils" + ".ACTION_LEFT"
        const val ACTION_SEND_MESSAGE = "io.veldetro.software.brilic.utils" + ".ACTION_SEND_MESSAGE"
        const val ACTION_DISCONNECT = "io.veldetro.software.brilic.utils" + ".ACTION_DISCONNECT"

        // Ticket
        const val ACTION_MESSAGE_TICKET = "io.veldetro.software.brilic.utils" + ".ACTION_MESSAGE_TICKET"
        const val ACTION_READ_TICKET_MESSAGE = "io.veldetro.software.brilic.utils" + ".ACTION_READ_TICKET_MESSAGE"
        const val ACTION_SEND_MESSAGE_TICKET = "io.veldetro.software.brilic.utils" + ".ACTION_SEND_MESSAGE_TICKET"

        const val ACTION_TOP_END = "io.veldetro.software.brilic.utils" + ".ACTION_TOP_END"

        // Reset Counter
        const val ACTION_RESET_COUNTER = "io.veldetro.software.brilic.utils" + ".ACTION_RESET_COUNTER"

        // In Chat
        const val ACTION_IN_CHAT = "io.veldetro.software.brilic.utils" + ".ACTION_IN_CHAT"

        // Show Ad
        const val ACTION_SHOW_AD = "io.veldetro.software.brilic.utils" + ".ACTION_SHOW_AD"

        // Like
        const val ACTION_LIKE = "io.veldetro.software.brilic.utils" + ".ACTION_LIKE"


        /**
         * ACTION_CREDITS_RECEIVED carries plain "reason" and "amount" string extras rather than a
         * model. needPhoto reuses it with the reason "need_photo".
         */
        const val ACTION_CREDITS_RECEIVED = "io.veldetro.software.brilic.utils" + ".ACTION_CREDITS_RECEIVED"
        const val ACTION_COUNTER_READY = "io.veldetro.software.brilic.utils" + ".ACTION_COUNTER_READY"

        /**
         * Extra keys. Outbound intents put parsed model objects under KEY_MESSAGE, while inbound
         * send intents put a JSON string under the same key.
         */
        const val KEY_USER = "io.veldetro.software.brilic.utils" + ".KEY_USER"
        const val KEY_MESSAGE = "io.veldetro.software.brilic.utils" + ".KEY_MESSAGE"
        const val KEY_LIKE = "io.veldetro.software.brilic.utils" + ".KEY_LIKE"
        const val KEY_TICKET_MESSAGE = "io.veldetro.software.brilic.utils" + ".KEY_TICKET_MESSAGE"
        const val KEY_CHAT_ID = "io.veldetro.software.brilic.utils" + ".KEY_CHAT_ID"
        const val KEY_GIFT = "io.veldetro.software.brilic.utils" + ".KEY_GIFT"

    }

    /**
     * Creating a socket here ensures the lateinit property is set before onStartCommand calls
     * disconnect on it. No listeners are attached to this first socket.
     */
    override fun onCreate() {
        super.onCreate()
        mapper = ObjectMapper()
        socketOpts = IO.Options()
        // The user token travels in the connection query string as "token=Token " followed by the
        // token value.
        socketOpts.query = "token=Token ${BrilicApplication.instance.userToken}"
        socketOpts.forceNew = true
        socketOpts.reconnection = true
        // 6 * 60 * 1000 = 360000 milliseconds, so the client's timeout is six minutes.
        socketOpts.timeout = 6 * 60 * 1000L
        socket = IO.socket(getString(R.string.socket_url), socketOpts)

        // Only the actions listed here reach broadcastReceiver. Registration lasts until onDestroy
        // unregisters it.
        val intentFilter = IntentFilter(ACTION_JOINED)
        intentFilter.addAction(ACTION_SEND_MESSAGE)
        intentFilter.addAction(ACTION_DISCONNECT)
        intentFilter.addAction(ACTION_READ_TICKET_MESSAGE)
        intentFilter.addAction(ACTION_RESET_COUNTER)
        intentFilter.addAction(ACTION_IN_CHAT)
        intentFilter.addAction(ACTION_SEND_MESSAGE_TICKET)

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Each start, including a restart by the system, produces a fresh socket with the full set of
     * listeners and then connects it. The intent argument is not read, so a null intent after a
     * sticky restart is handled the same way.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Initialize Socket
        socketOpts = IO.Options()
        socketOpts.query = "token=Token ${BrilicApplication.instance.userToken}"
        socketOpts.forceNew = true
        socketOpts.reconnection = true
        socketOpts.timeout = 6 * 60 * 1000L

        // This replaces the socket built in onCreate on every start. The previous socket is closed
        // first, so events do not arrive twice. With forceNew the client hands back a new,
        // unconnected socket, so the branch below runs each time and attaches the listeners to it.
        socket.disconnect()
        socket = IO.socket(getString(R.string.socket_url), socketOpts)

        if (!socket.connected()) {
            // OnConnect
            socket.on(Socket.EVENT_CONNECT, object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    Log.d("Socket", "connected")
                    // Once connected, the client emits "join" with no payload. Incoming "join"
                    // events are handled by the next listener.
                    socket.emit("join")
                }

            }).on("join", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    // Each payload handler reads args[0], so an event with no arguments is dropped
                    // here rather than indexed.
                    if (args.isNotEmpty()) {
                        newUserJoined(args)
                    }
                }

            }).on("disconnect", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    Log.d("Socket", "disconnected")
                    // userLeftApp acts only when the first argument is a JSONObject. A disconnect
                    // event carrying anything else is just logged.
                    if (args.isNotEmpty()) {
                        userLeftApp(args)
                    }
                }

            }).on("chat_message", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    if (args.isNotEmpty()) {
                        didReceiveNewMessage(args)
                    }
                }

            }).on("watch_ads", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    // The payload, if any, is ignored; the event only triggers a local
                    // ACTION_SHOW_AD broadcast.
                    adShow()
                }

            }).on("need_photo", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    if (args.isNotEmpty()) {
                        needPhoto(args)
                    }
                }

            }).on("new_ticket_message", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    if (args.isNotEmpty()) {
                        didReceiveNewMessageTicket(args)
                    }
                }

            }).on(Socket.EVENT_ERROR, object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    Log.e("Socket", "Error: " + args[0].toString())
                }

            }).on("top_finished", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    // The shared user's flag is cleared before the broadcast. Because
                    // sendBroadcastSync runs the receivers before it returns, they already see
                    // isTopUser as false.
                    BrilicApplication.user.isTopUser = false
                    LocalBroadcastManager.getInstance(this@SocketService)
                        .sendBroadcastSync(Intent(ACTION_TOP_END))
                }

            }).on("gift_received", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    if (args.isNotEmpty()) didReceiveGift(args)
                }

            }).on("was_liked", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    if (args.isNotEmpty()) didReceiveNewLike(args)
                }

            }).on("credits_received", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    if (args.isNotEmpty()) creditsReceived(args)
                }

            }).on("counter_ready", object : Emitter.Listener {
                override fun call(vararg args: Any?) {
                    // Sent synchronously with no extras. Receivers learn only that the event
                    // happened.
                    LocalBroadcastManager.getInstance(this@SocketService)
                        .sendBroadcastSync(Intent(ACTION_COUNTER_READY))
                }

            })

            socket.connect()
            Log.e("Started Socket2","ok")
        }

        // START_STICKY asks the system to recreate the service after it is killed. That recreation
        // runs onCreate and onStartCommand again, rebuilding the socket.
        return START_STICKY
    }

    /**
     * This override runs only when stopService is called on this service object itself, as a
     * Context. Other ways of stopping the service reach only onDestroy.
     */
    override fun stopService(name: Intent?): Boolean {
        socket.emit("disconnect request")
        return super.stopService(name)
    }

    /**
     * @param data Array of object sent with event.
     **/
    private fun didReceiveNewLike(data: Array<out Any?>) {
        // Payloads that are not a JSONObject are ignored. A JSON string that does not map onto
        // Favorite makes readValue throw out of the listener, because nothing here catches it.
        if (data[0] is JSONObject) {
            // Create Favorite Model
            val json = data[0] as JSONObject
            val likeModel = mapper.readValue(json.toString(), Favorite::class.java)

            // Send Intent
            val intent = Intent(ACTION_LIKE)
            // The global like flag is set before the broadcast goes out, so receivers can read it.
            BrilicApplication.isLike = true
            intent.putExtra(KEY_LIKE, likeModel)

            LocalBroadcastManager.getInstance(this@SocketService)
                .sendBroadcast(intent)

            // A like produces both the local broadcast and a notification built from the liking
            // user's avatar, name and id, with an empty string in the fourth position.
            BrilicApplication.instance.sendNotification(
                "was_liked",
                likeModel.id,
                likeModel.user.avatarThumb,
                likeModel.user.name,
                "",likeModel.user.id
            )


        }
    }

    /**
     * WATCH_ADS command is from server.
     * Server wants an ad to be shown to user.
     **/
    private fun adShow() {
        Log.e("socket Service","watch ads")
        val intent = Intent(ACTION_SHOW_AD)
        LocalBroadcastManager.getInstance(this@SocketService)
            .sendBroadcast(intent)

    }

    /**
     * @param data Array of object sent with event.
     **/
    private fun didReceiveGift(data: Array<out Any?>) {
        if (data[0] is JSONObject) {
            // Create Gift Model
            val json = data[0] as JSONObject
            // Parsed into GiftData and broadcast under KEY_GIFT. A notification follows with the
            // sender's avatar and name.
            val giftData = mapper.readValue(json.toString(), GiftData::class.java)

            // Send Intent
            val intent = Intent(ACTION_GIFT)
            intent.putExtra(KEY_GIFT, giftData)
            LocalBroadcastManager.getInstance(this@SocketService)
                .sendBroadcast(intent)

            BrilicApplication.instance.sendNotification(
                "gift_received",giftData.id,
                giftData.user.avatarThumb,
                giftData.user.name
            )

        }

    }

    /**
     * @param data Array of object sent with event.
     **/
    private fun didReceiveNewMessage(data: Array<out Any?>) {
        // Every parsed message is broadcast. A notification is added only when the sender is
        // neither the logged-in user nor userChatID. For example, with the current user 5 and
        // userChatID 9, a message from 9 raises nothing. A "text" message from 7 notifies with its
        // text, and any messageType other than text, gift or file never notifies.
        if (data[0] is JSONObject) {

            // Create Message Model
            val json = data[0] as JSONObject
            try {
                val chatMessage = mapper.readValue(json.toString(), ChatMessage::class.java)
                // Send Intent
                val intent = Intent(ACTION_MESSAGE)
                intent.putExtra(KEY_MESSAGE, chatMessage)
                LocalBroadcastManager.getInstance(this@SocketService)
                    .sendBroadcast(intent)
                if(chatMessage.user.id != BrilicApplication.user.id &&
                        chatMessage.user.id != userChatID) {
                    when (chatMessage.messageType) {
                        "text" -> {
                            BrilicApplication.instance.sendNotification(
                                    "action_message",chatMessage.id,
                                    chatMessage.user.avatarThumb,
                                    chatMessage.messageText!!,
                                    chatMessage.user.name,
                                    chatMessage.user.id
                            )
                        }
                        "gift" -> {
                            BrilicApplication.instance.sendNotification(
                                    "gift_received",chatMessage.id,
                                    chatMessage.user.avatarThumb,"",
                                    chatMessage.user.name,
                                    chatMessage.user.id
                            )
                        }
                        "file" -> {
                            BrilicApplication.instance.sendNotification(
                                    "message_file",chatMessage.id,
                                    chatMessage.user.avatarThumb,"",
                                    chatMessage.user.name,
                                    chatMessage.user.id
                            )
                        }
                    }
                }
            } catch (e: InvalidFormatException) {
                e.printStackTrace()
            }


        }
    }

    private fun didReceiveNewMessageTicket(data: Array<out Any?>) {
        if (data[0] is JSONObject) {

            // Create Ticket Message Model
            val json = data[0] as JSONObject
            // Ticket messages go out under KEY_MESSAGE with ACTION_MESSAGE_TICKET and raise no
            // notification. The raw JSON is logged after parsing, so a payload that fails to parse
            // is never logged.
            val chatMessage = mapper.readValue(json.toString(), TicketChatMessage::class.java)

            Log.e("From Socket", json.toString())

            // Send Intent
            val intent = Intent(ACTION_MESSAGE_TICKET)
            intent.putExtra(KEY_MESSAGE, chatMessage)
            LocalBroadcastManager.getInstance(this@SocketService)
                .sendBroadcast(intent)
        }
    }

    /**
     * @param data Array of object sent with event.
     **/
    private fun newUserJoined(data: Array<out Any?>) {
        // Every join is broadcast, including the user's own. A matching own id only adds a log
        // line.
        if (data[0] is JSONObject) {

            // Create User Model
            val json = data[0] as JSONObject
            val user = mapper.readValue(json.toString(), User::class.java)

            // Send Intent
            val intent = Intent(ACTION_JOINED)
            intent.putExtra(KEY_USER, user)
            LocalBroadcastManager.getInstance(this@SocketService)
                .sendBroadcast(intent)

            if (user.id == BrilicApplication.user.id) Log.d("Socket", "joined socket")

        }
    }

    /**
     * @param data Array of object sent with event.
     **/
    private fun userLeftApp(data: Array<out Any?>) {
        if (data[0] is JSONObject) {

            // Create User Model
            val json = data[0] as JSONObject
            // A leaving user is parsed the same way as a joining one but is broadcast as
            // ACTION_LEFT.
            val user = mapper.readValue(json.toString(), User::class.java)

            // Send Intent
            val intent = Intent(ACTION_LEFT)
            intent.putExtra(KEY_USER, user)
            LocalBroadcastManager.getInstance(this@SocketService)
                .sendBroadcast(intent)
        }
    }

    /**
     * No model is built. The two fields are copied straight from the JSON as strings, and
     * getString throws JSONException when "reason" or "amount" is absent.
     */
    private fun creditsReceived(data: Array<out Any?>) {
        if (data[0] is JSONObject) {

            val json = data[0] as JSONObject

            // Send Intent
            val intent = Intent(ACTION_CREDITS_RECEIVED)
            intent.putExtra("reason", json.getString("reason"))
            intent.putExtra("amount", json.getString("amount"))

            LocalBroadcastManager.getInstance(this@SocketService)
                .sendBroadcast(intent)
        }

    }

    /**
     * Runs on the thread LocalBroadcastManager delivers on. It translates each registered app
     * action into an emit on the current socket, whichever start created it.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_SEND_MESSAGE -> {
                    // The extra must be a JSON object string. It is parsed into a JSONObject and
                    // serialized again before the emit, so malformed text throws here instead of
                    // reaching the server.
                    val message = JSONObject(intent.extras!!.getString(KEY_MESSAGE))
                    socket.emit("chat_message", message.toString())
                    intent.extras!!.clear()
                    message.remove(intent.extras!!.getString(KEY_MESSAGE))
                }

                ACTION_SEND_MESSAGE_TICKET -> {
                    val message = JSONObject(intent.extras!!.getString(KEY_MESSAGE))
                    socket.emit("new_ticket_message", message.toString())
                    intent.extras!!.clear()
                    message.remove(intent.extras!!.getString(KEY_MESSAGE))
                }

                ACTION_READ_TICKET_MESSAGE -> {
                    // Read receipts use KEY_TICKET_MESSAGE rather than KEY_MESSAGE, and the extras
                    // are left in place.
                    val message = JSONObject(intent.extras!!.getString(KEY_TICKET_MESSAGE))
                    socket.emit("message_read", message.toString())
                }

                ACTION_DISCONNECT -> socket.emit("disconnect request")

                ACTION_RESET_COUNTER -> socket.emit("reset_counter")

                // getInt returns 0 when the key is missing. The intent must still carry extras,
                // because the !! throws on null.
                ACTION_IN_CHAT -> userChatID = intent.extras!!.getInt(KEY_CHAT_ID)
            }
        }
    }

    /**
     * The event's arguments are not read. Receivers tell this case apart from a real credit by the
     * fixed "need_photo" reason.
     */
    private fun needPhoto(data: Array<out Any?>) {
        val intent = Intent(ACTION_CREDITS_RECEIVED)
        intent.putExtra("reason", "need_photo")
        intent.putExtra("amount", "Upload Avatar Photo and get 300")

        LocalBroadcastManager.getInstance(this@SocketService)
            .sendBroadcast(intent)

    }

    /**
     * The catch covers a socket property that was never assigned. super.onDestroy runs in finally,
     * so it is reached whether or not cleanup throws.
     */
    override fun onDestroy() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
            // The disconnect request is sent only over a live connection; the socket is then
            // closed, so it does not reconnect.
            if (socket.connected()) socket.emit("disconnect request")
            socket.disconnect()
        } catch (error: UninitializedPropertyAccessException) {
            error.printStackTrace()
        } finally {
            super.onDestroy()
        }
    }
}
