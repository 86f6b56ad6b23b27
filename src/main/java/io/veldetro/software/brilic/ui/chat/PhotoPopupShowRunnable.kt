package io.veldetro.software.brilic.ui.chat

import android.graphics.Point
import android.view.Gravity
import android.widget.RelativeLayout
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.utils.displaySize
import io.veldetro.software.brilic.utils.locationOnScreen

/**
 * Shows the photo picker popup and then corrects its position if the window manager placed it
 * elsewhere.
 */
class PhotoPopupShowRunnable(private val messagingActivity: MessagingActivity): Runnable {
    override fun run() {
        // display popup window to select photo at the left bottom corner of screen
        val desiredLocation = Point(0, displaySize(messagingActivity).second.toInt() - messagingActivity.photoPopupWindow.height)
        messagingActivity.photoPopupWindow.showAtLocation(messagingActivity.findViewById<RelativeLayout>(R.id.rootLayout), Gravity.BOTTOM, desiredLocation.x, desiredLocation.y)
        // Posted so the location is read after the popup has been laid out on screen.
        messagingActivity.photoPopupWindow.contentView.post {
            val cView = messagingActivity.photoPopupWindow.contentView
            val loc = locationOnScreen(cView)
            if (loc.x != desiredLocation.x || loc.y != desiredLocation.y) {
                val dX = loc.x - desiredLocation.x
                val dY = loc.y - desiredLocation.y
                val fixedX = desiredLocation.x - dX
                // Mirrors the error across the target, on either side. Example: desired y 1000,
                // actual 1040, dY 40, new y 960.
                val fixedY = desiredLocation.y - dY
                // A width and height of -1 leave the popup's current size unchanged.
                messagingActivity.photoPopupWindow.update(fixedX, fixedY, MessagingActivity.DONT_UPDATE_FLAG, MessagingActivity.DONT_UPDATE_FLAG) // force reposition popup window to desired position
            }
        }
    }
}
