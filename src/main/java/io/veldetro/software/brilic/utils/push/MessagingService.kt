/*
 * Receives Firebase Cloud Messaging events: pushes that carry data become system notifications,
 * and each new token is stored locally and, for a logged-in user, sent to the server together with
 * the previous token. sendNotification builds a MainActivity intent that carries the push's
 * object_id, action and user_id. It picks the title and text by action, using localized strings or
 * the push fields, loads an optional remote image as the large icon, and posts the notification
 * under object_id.
 */
package io.veldetro.software.brilic.utils.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.ui.main.MainActivity
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.getCroppedBitmap
import io.veldetro.software.brilic.utils.getPushToken
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.savePushToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.URL

class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Pushes whose data map is empty are ignored here.
        if (remoteMessage.data.isNotEmpty()) {
            sendNotification(remoteMessage.data)
        }
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        changePushToken(newToken)
    }

    private fun changePushToken(newToken: String) {
        // The old token is read from preferences while the call's arguments are built, which
        // happens before it is overwritten below, so the server receives both the new and the
        // previous token.
        if (BrilicApplication.instance.isLoggedIn()) {
            BrilicApplication.apiInterface()
                .refreshPushToken(newToken, getPushToken(BrilicApplication.preferences))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response -> response.close() }) { error -> error.printStackTrace() }
        }
        // The new token is stored whether or not a user is logged in.
        BrilicApplication.preferences.savePushToken(newToken)
    }

    fun sendNotification(data: Map<String, String>) {
        // object_id must be present and numeric; otherwise this line throws outside the try below,
        // and no notification is posted.
        val objectId: Int = data["object_id"]!!.toInt()
        val userId: Int? = data["user_id"]?.toInt()
        val action: String? = data["action"]
        var intent: Intent = Intent(applicationContext, MainActivity::class.java)
        if (BrilicApplication.isInBackbround) {
            intent = Intent(applicationContext, MainActivity::class.java)
        }
        intent.putExtra("object_id", objectId)
        intent.putExtra("action", action)
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front and delivers
        // these extras to it instead of stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        userId?.let {
            intent.putExtra("user_id", it)
        }
        if (action == "was_liked")  {
            intent.putExtra("was_liked", "was_liked")
            BrilicApplication.isLike = true
        }
        if (action == "none") {
            intent.putExtra("push_admin", "push_admin")
        }
        // objectId is also the notification id, so a later push with the same object_id replaces
        // the earlier notification, and its extras replace those of the earlier pending intent.
        val requestID = objectId
        val pendingIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // For the patterned actions, message_title fills the format argument of the localized
        // pattern; unknown actions fall back to message_body as sent.
        val message: String? = when (action) {
            "was_liked" -> {
                String.format("s_liked_you".localize(), data["message_title"])
            }
            "message_gift", "gift_received" -> {
                String.format("s_sent_a_gift".localize(), data["message_title"])
            }
            "message_file" -> {
                String.format("s_sent_an_image".localize(), data["message_title"])
            }
            "top_finished" -> {
                "top_finished_message".localize()
            }
            else -> {
                data["message_body"]
            }
        }

        // gallery_filled and the similar actions first take the Android resource string and then
        // pass it through localize; actions not listed show message_title as sent.
        val title: String? = when (action) {
            "was_liked" -> {
                "new_like".localize()
            }
            "gallery_filled" -> {
                getString(R.string.gallery_filled).localize()
            }
            "need_photo" -> {
                getString(R.string.need_photo).localize()
            }
            "avatar_filled" -> {
                getString(R.string.avatar_filled).localize()
            }
            "about_filled" -> {
                getString(R.string.about_filled).localize()
            }
            "video_filled" -> {
                getString(R.string.video_filled).localize()
            }
            "opened_brilic" -> {
                getString(R.string.opened_brilic).localize()
            }
            "gift_received" -> {
                "new_gift".localize()
            }
            "top_finished" -> {
                "top_finished".localize()
            }
            else -> {
                data["message_title"]
            }
        }
        try {
            // The launcher icon stays the large icon unless the push has a non-empty image and the
            // action is not top_finished; in that case the image is downloaded from server_url +
            // media/ + image and cropped.
            var bitmap: Bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            if (data.containsKey("image")) {
                if (!data["image"].isNullOrEmpty()) {
                    val url: URL = URL(getString(R.string.server_url) + "media/"+data["image"])
                    if (action != "top_finished") {
                        var image: Bitmap = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                        bitmap = getCroppedBitmap(image)
                    }
                }
            }
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val channelId = getString(R.string.default_notification_channel_id)
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_clean)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(message)
                .setVibrate(longArrayOf(3000, 1000))
                .setLights(Color.RED, 3000, 3000)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            with(notificationManager) {
                notify(objectId, notificationBuilder.build())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
