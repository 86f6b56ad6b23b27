/*
 * Reacts to local broadcasts for the open messaging screen, keeping no state of its own and
 * working only through the activity passed in. A new message for the shown chat is added to the
 * adapter unless an item with the same client data is already there, then the list is scrolled to
 * position 0 and, for messages from others, a read broadcast is sent. Join and leave events
 * refresh the chat partner's details, a counter-ready event sends the message the activity saved
 * earlier, and a show-ad event plays an Appodeal rewarded video or interstitial, after which a
 * counter reset is broadcast and a tooltip shown.
 */
package io.veldetro.software.brilic.ui.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.appodeal.ads.Appodeal
import com.appodeal.ads.InterstitialCallbacks
import com.appodeal.ads.RewardedVideoCallbacks
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.ChatMessage
import io.veldetro.software.brilic.models.MessageItem
import io.veldetro.software.brilic.models.User
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.showGiftAlert
import org.json.JSONObject

class MessagingActivityBroadcastReceiver(private val messagingActivity: MessagingActivity): BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action) {
            "io.veldetro.software.brilic.utils.ACTION_MESSAGE" -> {
                try {
                    // Both the extras and the message are force-unwrapped, so an intent without a
                    // message throws and is swallowed by the catch below, dropping the event.
                    val message = intent.extras!!.getParcelable("io.veldetro.software.brilic.utils.KEY_MESSAGE") as ChatMessage?
                    val isIncoming = message!!.user.id != BrilicApplication.user.id
                    // Returning here also skips the scroll and the read broadcast, so messages for
                    // other chats are neither shown nor marked read from this screen.
                    if (message.chatId != messagingActivity.chat?.id) return
                    // skip messages that are already shown (matched by client data)
                    if (messagingActivity.adapter.items.find {
                            // Items whose message is null never count as a match, so only real
                            // message rows are compared.
                            it.message != null && it.message?.clientData == message.clientData
                        } == null) {
                        // A type outside these three adds no item but still reaches the refresh,
                        // scroll and read broadcast below.
                        when(message.messageType) {
                            "text" -> {
                                messagingActivity.adapter.addItem(
                                    MessageItem(
                                        message,
                                        type = if (isIncoming) MessageItem.Type.IN_MESSAGE else MessageItem.Type.OUT_MESSAGE
                                    )
                                )
                            }
                            "gift" -> {
                                // The alert is shown before the item is added, for sent and
                                // received gifts alike; a gift message without messageGift throws
                                // and ends handling in the catch.
                                messagingActivity.showGiftAlert(message.messageGift!!)
                                messagingActivity.adapter.addItem(
                                    MessageItem(
                                        message,
                                        type = if (isIncoming) MessageItem.Type.GIFT_IN else MessageItem.Type.GIFT_OUT
                                    )
                                )
                            }
                            "file" -> {
                                messagingActivity.adapter.addItem(
                                    MessageItem(
                                        message,
                                        type = if (isIncoming) MessageItem.Type.IN_IMAGE else MessageItem.Type.OUT_IMAGE
                                    )
                                )
                            }
                        }
                        // Refreshes the whole list instead of a single inserted position.
                        messagingActivity.adapter.notifyDataSetChanged()
                    }
                    // Runs whether or not an item was added, so a duplicate broadcast still moves
                    // the list to position 0.
                    messagingActivity.findViewById<RecyclerView>(R.id.messagingRecyclerView)
                        .scrollToPosition(0)
                    // Only messages from other users are marked read; the JSON with the message id
                    // and the type "chat" is sent as a string extra for another receiver to
                    // process.
                    if (message.user.id != BrilicApplication.user.id) {
                        Intent("io.veldetro.software.brilic.utils.ACTION_READ_TICKET_MESSAGE").apply {
                            putExtra(
                                "io.veldetro.software.brilic.utils.KEY_TICKET_MESSAGE",
                                JSONObject()
                                    .put("message_id", message.id)
                                    .put("message_type", "chat")
                                    .toString()
                            )
                        }.also {
                            LocalBroadcastManager.getInstance(messagingActivity)
                                .sendBroadcast(it)
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            "io.veldetro.software.brilic.utils.ACTION_JOINED" -> {
                // A missing user extra throws here, and unlike the message branch this one has no
                // catch.
                val user = intent.extras!!.getParcelable<User>("io.veldetro.software.brilic.utils.KEY_USER")!!
                if (user.id != BrilicApplication.user.id) {
                    // Only events about the partner of this chat refresh the screen; events about
                    // the current user or anyone else are ignored.
                    if (user.id == messagingActivity.userId)
                    messagingActivity.displayUserDetails(user)
                }
            }
            "io.veldetro.software.brilic.utils.ACTION_LEFT" -> {
                // Handled exactly like a join, passing the received user to the same display
                // method.
                val user = intent.extras!!.getParcelable<User>("io.veldetro.software.brilic.utils.KEY_USER")!!
                if (user.id != BrilicApplication.user.id) {
                    if (user.id == messagingActivity.userId)
                    messagingActivity.displayUserDetails(user)
                }
            }
            "io.veldetro.software.brilic.utils.ACTION_COUNTER_READY" -> {
                // Sends the message saved before the counter check, passing text, gift id or file
                // path according to the saved type, along with the saved client data; an empty or
                // unknown type sends nothing.
                when (messagingActivity.savedMsgType) {
                    "text" -> {
                        messagingActivity.sendMessageToServer(
                            messagingActivity.savedTextMsg,
                            null,
                            null,
                            messagingActivity.savedClientData
                        )
                    }
                    "file" -> {
                        messagingActivity.sendMessageToServer(
                            null,
                            null,
                            messagingActivity.savedFilePath,
                            messagingActivity.savedClientData
                        )
                    }
                    "gift" -> {
                        messagingActivity.sendMessageToServer(
                            null,
                            messagingActivity.savedGiftId,
                            null,
                            messagingActivity.savedClientData
                        )
                    }
                }
                // Clearing the type makes a repeated counter-ready broadcast do nothing until a
                // new message is saved.
                messagingActivity.savedMsgType = ""
            }
            "io.veldetro.software.brilic.utils.ACTION_SHOW_AD" -> {
                // A rewarded video is used only when one is already loaded; otherwise an
                // interstitial is requested.
                if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                    // Callbacks are set before show so the finish event reaches this listener; all
                    // but the finish callback only log.
                    Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
                        override fun onRewardedVideoLoaded(p0: Boolean) {
                            Log.e("Appodeal Rewarded", "Loaded")
                        }

                        override fun onRewardedVideoExpired() {
                            Log.e("Appodeal Rewarded", "expired")
                        }

                        override fun onRewardedVideoShowFailed() {
                            Log.e("Appodeal Rewarded", "failed")
                        }

                        override fun onRewardedVideoClicked() {
                            Log.e("Appodeal Rewarded", "clicked")
                        }

                        override fun onRewardedVideoFailedToLoad() {
                            Log.e("Appodeal Rewarded", "failed")
                        }

                        override fun onRewardedVideoFinished(p0: Double, p1: String?) {
                            Log.e("Appodeal Rewarded", "finished")
                            // Only a finished video resets the counter; a video closed early just
                            // logs, so the counter stays as it was.
                            Intent("io.veldetro.software.brilic.utils.ACTION_RESET_COUNTER").also {
                                LocalBroadcastManager.getInstance(messagingActivity)
                                    .sendBroadcast(it)
                            }
                            // The tooltip is shown 1500 ms after the reset broadcast.
                            Handler().postDelayed({
                                messagingActivity.showToolTip()
                            }, 1500)
                        }

                        // Closing does not reset the counter; only the finished callback above
                        // does.
                        override fun onRewardedVideoClosed(p0: Boolean) {
                            Log.e("Appodeal Rewarded", "closed")

                        }

                        override fun onRewardedVideoShown() {
                            Log.e("Appodeal Rewarded", "shown")
                        }

                    })
                    Appodeal.show(messagingActivity, Appodeal.REWARDED_VIDEO)
                } else {
                    // The interstitial is shown first and its callbacks are registered afterwards.
                    Appodeal.show(messagingActivity, Appodeal.INTERSTITIAL)
                    Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
                        override fun onInterstitialLoaded(p0: Boolean) {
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
                            // Closing the interstitial has the same effect as finishing the video:
                            // a counter reset broadcast, then the tooltip after 1200 ms.
                            Intent("io.veldetro.software.brilic.utils.ACTION_RESET_COUNTER").also {
                                LocalBroadcastManager.getInstance(messagingActivity)
                                    .sendBroadcast(it)
                            }
                            Handler().postDelayed({
                                messagingActivity.showToolTip()
                            }, 1200)
                        }

                        override fun onInterstitialExpired() {
                            Log.e("Appodeal Interstitial", "expired")
                        }

                    })
                }
            }
        }
    }

}
