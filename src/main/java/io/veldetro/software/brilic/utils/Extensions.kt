/*
 * Collects app-wide helpers for unit conversion, window and status-bar setup, keyboard control,
 * date and age text, custom alert dialogs, image loading and cropping, HTTP error toasts,
 * push-token storage and purchase acknowledgement. Most functions act only on the Activity, View,
 * Bitmap, preferences or client passed in, and several read the application instance and user for
 * display metrics, language and translations. The top-level creditsShowing flag is written by
 * showCreditsAlert and by its dialog's show and dismiss listeners. Both showAlert overloads go
 * through createDialog, and setFullScreen changes flags through setWindowFlag.
 */
package io.veldetro.software.brilic.utils

import android.animation.Animator
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.squareup.picasso.Picasso

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.Gift
import io.veldetro.software.brilic.ui.widget.localization.LocalizedTextView
import io.reactivex.Single

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

import retrofit2.HttpException

// Prevents more than one credits dialog from being shown at a time
var creditsShowing = false

/**
 * Converts a dp value to pixels with the application's display density, truncating the result; at
 * density 2.0, 16 gives 32, and at density 1.5, 3 gives 4.5 and returns 4.
 */
fun Int.toPx(): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), BrilicApplication.instance.resources.displayMetrics
    ).toInt()
}

/**
 * Shared yyyy-MM-dd parser in the default locale; getCurrentAge parses birth dates with it.
 */
val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

/**
 * Returns the display size in pixels as width first, then height.
 */
fun displaySize(activity: Activity): Pair<Int, Int> { with(activity) {
    val displaymetrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(displaymetrics)
    val height = displaymetrics.heightPixels
    val width = displaymetrics.widthPixels
    return Pair(width, height)
} }

/**
 * On API 19 and 20 the status bar is made translucent; from API 21 that flag is cleared and the
 * bar is painted transparent instead, so the content draws beneath it either way. A type of 1 also
 * asks for dark status-bar icons on API 23 and up; any other value is handled as 0.
 */
fun setFullScreen(activity: Activity, type: Int = 0) { with(activity) {
    if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION_CODES.KITKAT_WATCH >= Build.VERSION.SDK_INT) {
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
        window.statusBarColor = Color.TRANSPARENT
    }
    if (type == 1) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
} }

fun hideKeyboard(activity: Activity) { with(activity) {
    val currentFocusedView = this.currentFocus
    // Does nothing when no view has focus, because the keyboard is hidden through the focused
    // view's window token.
    currentFocusedView?.let {
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocusedView?.windowToken, 0)
    }
} }

fun showKeyboard(activity: Activity) { with(activity) {
    val imm = this.getSystemService(
        Context.INPUT_METHOD_SERVICE
    ) as InputMethodManager
    // toggleSoftInput flips the keyboard's current state rather than only showing it.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
} }

/**
 * Turning a flag on ORs the bits into the window flags, and turning it off ANDs them with the
 * complement, so other flags are kept. The attributes are assigned back because the window applies
 * changes only when they are set again.
 */
fun Activity.setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
    val win = activity.window
    val winParams = win.attributes
    if (on) {
        winParams.flags = winParams.flags or bits
    } else {
        winParams.flags = winParams.flags and bits.inv()
    }
    win.attributes = winParams
}

fun String.getCurrentAge() : String {
    val now = Calendar.getInstance().time
    // The difference of calendar years, less one while this year's birthday is still ahead. The
    // receiver must match yyyy-MM-dd, or parse throws.
    val birth = dateFormat.parse(this)
    // Date.year and Date.month are deprecated accessors, but subtracting and comparing them still
    // works. A year difference of 30, with the birthday later this month, gives 29.
    val age = now.year - birth.year
    return "${if (now.month < birth.month || now.month == birth.month && now.date < birth.date) age - 1 else age}"
}

fun String.localize(): String {
    return BrilicApplication.instance.localizator.getTranslationForKey(this)
}

/**
 * TimeUnit.convert truncates, so a gap of 90 seconds reads as 1 minute. Under one minute gives the
 * localized now text, and 1 to 19 minutes gives a count. After that and under 24 hours it shows
 * only the clock time, and beyond that a day and month in the user's language. A future date gives
 * a negative gap and reads as now.
 */
fun Date.timeAgo(): String {
    // The user's language must be set, or the not-null assertion throws.
    val dateFormatter = SimpleDateFormat("d MMMM.", Locale(BrilicApplication.user.language!!.iso))
    val timeFormatter = SimpleDateFormat("HH:mm", Locale(BrilicApplication.user.language!!.iso))

    val receivedDate: Calendar = Calendar.getInstance()
    receivedDate.time = this

    val currentTime: Calendar = Calendar.getInstance()

    val diff = currentTime.time.time - this.time

    return if (TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS) < 1) {
        "now".localize()
    } else if (TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS) < 20) {
        "${TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS).toInt()} ${"minutes_ago".localize()}"
    } else if (TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS) < 24) {
        timeFormatter.format(this)
    } else {
        dateFormatter.format(this)
    }
}

fun Date.format(): String {
    return SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(this)
}

/**
 * Builds but does not show the dialog; the caller must call show. The main button runs the
 * listener first and then dismisses, and without a listener it only dismisses. The close button
 * always dismisses.
 */
fun createDialog(context: Context,
                 title: String,
                 message: String,
                 buttonText: String,
                 buttonListener: View.OnClickListener? = null): AlertDialog {

    val dialogLayout = LayoutInflater.from(context).inflate(R.layout.layout_alert_dialog, null)
    val titleTextView = dialogLayout.findViewById<TextView>(R.id.titleLabel)
    val messageTextView = dialogLayout.findViewById<TextView>(R.id.messageLabel)
    val buttonView = dialogLayout.findViewById<FrameLayout>(R.id.alertBtn)
    val buttonTextView = dialogLayout.findViewById<Button>(R.id.button)
    val closeButton = dialogLayout.findViewById<ImageButton>(R.id.closeBtn)

    titleTextView.text = title
    messageTextView.text = message

    buttonTextView.text = buttonText

    val dialog = AlertDialog.Builder(context)
        .setView(dialogLayout)
        .create()

    closeButton.setOnClickListener {
        dialog.dismiss()
    }

    buttonListener?.let {
        buttonView.setOnClickListener {
            buttonListener.onClick(buttonView)
            dialog.dismiss()
        }
    } ?: kotlin.run {
        buttonView.setOnClickListener {
            dialog.dismiss()
        }
    }
    
    // The window background is cleared so the inflated layout's own shape and background are what
    // appear.
    dialog.window?.decorView?.setBackgroundColor(context.resources.getColor(android.R.color.transparent))

    return dialog
}

fun Activity.showAlert(title: String,
                       message: String,
                       buttonText: String,
                       buttonListener: View.OnClickListener? = null): AlertDialog {
    return createDialog(this, title, message, buttonText, buttonListener)
}

fun showAlert(fragment: Fragment,
              title: String,
              text: String,
              confirm: String,
              clickListener: View.OnClickListener? = null): AlertDialog {
    // Throws if the fragment is not attached to an activity, since activity is asserted non-null.
    return createDialog(fragment.activity!!, title, text, confirm, clickListener)
}

/**
 * Clearing the translucent flag and adding the system-bar background flag are both needed for
 * statusBarColor to take effect. Below API 21 nothing changes.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun setStatusbarColor(activity: Activity, @ColorInt statusColor: Int) { with(activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = statusColor
    }
} }

/**
 * Fills a Rect with the part of the window that is visible, meaning the area not covered by system
 * decorations such as the status bar or an open keyboard.
 */
fun Activity.windowVisibleDisplayFrame(): Rect {
    val r = Rect()
    this.window.decorView.getWindowVisibleDisplayFrame(r)
    return r
}

/**
 * getLocationOnScreen writes x into index 0 and y into index 1.
 */
fun locationOnScreen(view: View): Point { with(view) {
    val intArray = IntArray(2)
    this.getLocationOnScreen(intArray)
    return Point(intArray[0], intArray[1])
} }

/**
 * A portrait bitmap is cut to a square from its top-left corner, so 100 by 150 becomes the top 100
 * by 100. Landscape and square bitmaps are returned as the same instance, uncropped.
 */
fun getCroppedBitmap(bitmap: Bitmap): Bitmap { with(bitmap) {
    return if (this.width > this.height) {
        this
    } else if (this.height > this.width) {
        Bitmap.createBitmap(this, 0, 0, this.width, this.width)
    } else {
        this
    }
} }

fun Activity.showGiftAlert(gift: Gift) {
    val dialogLayout = layoutInflater.inflate(R.layout.alert_gift_received, null)
    val animationView = dialogLayout.findViewById<LottieAnimationView>(R.id.animationView)
    val imageView = dialogLayout.findViewById<ImageView>(R.id.giftImage)

    // Every /media/ segment is removed from the gift path before it is appended after media/, so
    // /media/gifts/a.png becomes media/gifts/a.png on the server URL. A null imageUrl throws.
    Picasso.with(this).load(getString(R.string.server_url) + "media/${gift.imageUrl!!.replace("/media/", "")}").into(imageView)

    val dialog = AlertDialog.Builder(this)
        .setView(dialogLayout)
        .create()
    dialog.setCanceledOnTouchOutside(false)
    dialog.window?.decorView?.setBackgroundColor(this.resources.getColor(android.R.color.transparent))

    // The gift image fades to full opacity as the animation starts, and the dialog closes itself
    // when the animation ends. Touching outside cannot dismiss it first.
    animationView.addAnimatorListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) { }

        override fun onAnimationEnd(animation: Animator?) {
            animationView.cancelAnimation()
            dialog.dismiss()
        }

        override fun onAnimationCancel(animation: Animator?) { }

        override fun onAnimationStart(animation: Animator?) {
            imageView.animate().alpha(1f).setDuration(200).start()
        }
    })
    dialog.show()
    animationView.playAnimation()
}

fun Activity.showCreditsAlert(message: String, amount: String) {
    val dialogLayout = layoutInflater.inflate(R.layout.alert_credits_received, null)
    val titleLabel = dialogLayout.findViewById<LocalizedTextView>(R.id.titleLabel)
    val messageLabel = dialogLayout.findViewById<LocalizedTextView>(R.id.messageLabel)
    val amountLabel = dialogLayout.findViewById<LocalizedTextView>(R.id.amountLabel)
    val closeBtn = dialogLayout.findViewById<ImageButton>(R.id.closeBtn)

    val messageTitle: String
    // Each known message key picks a title and a string resource. Any unknown key falls back to
    // the gallery_filled text with the Congratulations title.
    val messageText  = when(message) {
        "avatar_filled" -> {
            messageTitle = "Congratulations"
            R.string.avatar_filled
        }
        "gallery_filled" -> {
            messageTitle = "Congratulations"
            R.string.gallery_filled
        }
        "video_filled" -> {
            messageTitle = "Congratulations"
            R.string.video_filled
        }
        "about_filled" -> {
            messageTitle = "Congratulations"
            R.string.about_filled
        }
        "need_photo" -> {
            messageTitle = "Upload Avatar"
            R.string.need_photo
        }
        "opened_brilic" -> {
            messageTitle = "Congratulations"
            R.string.opened_brilic
        }
        else -> {
            messageTitle = "Congratulations"
            R.string.gallery_filled

        }
    }

    titleLabel.text = messageTitle
    messageLabel.text = getString(messageText)
    // The amount is shown followed by the translated credits word.
    amountLabel.text = "$amount ${"credits".localize()}"

    val dialog = AlertDialog.Builder(this)
        .setView(dialogLayout)
        .create()

    dialog.setOnDismissListener {
        creditsShowing = false
    }
    dialog.setOnShowListener {
        creditsShowing = true
    }

    closeBtn.setOnClickListener {
        dialog.dismiss()
    }

    dialog.setCanceledOnTouchOutside(false)
    dialog.window?.decorView?.setBackgroundColor(this.resources.getColor(android.R.color.transparent))

    // When a credits dialog is already up, this one is built but never shown. The flag is then set
    // whether or not it was shown, and only a dismiss clears it.
    if (!creditsShowing) {
        dialog.show()
    }
    creditsShowing = true
}

/**
 * Picasso's get loads the image synchronously on the subscribing thread, and the library rejects
 * that call on the main thread, so subscribers must run elsewhere. tryOnError keeps a failure
 * after disposal from being raised as undeliverable.
 */
fun Picasso.getBitmap(url: String): Single<Bitmap> {
    return Single.create<Bitmap> {
        try {
            if (!it.isDisposed) {
                val bitmap = this.load(url).get()
                it.onSuccess(bitmap)
            }
        } catch (throwable: Throwable) {
            it.tryOnError(throwable)
        }

    }
}

/**
 * Expects a JSON error body with a detail field, whose value is used as a translation key for the
 * toast. A missing body, invalid JSON or a missing field throws, and a null response does nothing.
 */
@Throws(IOException::class, JSONException::class)
fun handleHTTPError(activity: Activity, exception: HttpException) { with(activity) {
    exception.response()?.let {
        val jObjError = JSONObject(it.errorBody()!!.string())
        Toast.makeText(this, jObjError.getString("detail").localize(), Toast.LENGTH_SHORT).show()
    }
} }

/**
 * Reads the value savePushToken stores under the same push_token key, or returns the literal no
 * token yet when nothing was saved.
 */
fun getPushToken(preferences: SharedPreferences): String { with(preferences) {
    return this.getString("push_token", "no token yet")!!
} }

fun SharedPreferences.savePushToken(token: String) {
    // apply writes to disk in the background, but the new value is readable from these preferences
    // at once.
    this.edit().putString("push_token", token).apply()
}

/**
 * Acknowledges the purchase identified by the token and passes the billing result, success or
 * failure, to onComplete.
 */
fun acnkowledgeBrilicPurchase(billingClient: BillingClient, purchaseToken: String, onComplete: (BillingResult) -> Unit) { with(billingClient) {
    val params = AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchaseToken)
        .build()

    this.acknowledgePurchase(params, AcknowledgePurchaseResponseListener {
        onComplete(it)
    })
} }
