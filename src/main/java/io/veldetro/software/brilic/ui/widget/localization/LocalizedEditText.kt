package io.veldetro.software.brilic.ui.widget.localization

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.widget.EditText

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.localize

class LocalizedEditText : EditText {

    private var hintKey: String? = null
    private var textKey: String? = null

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        getAttrs(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, deffStyle: Int) : super(context, attrs) {
        getAttrs(context, attrs)
    }

    private fun getAttrs(context: Context, attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs
                , R.styleable.LocalizedEditText, 0, 0)
        // These raw indices point into R.styleable.LocalizedEditText and must follow that array's
        // attribute order.
        textKey = typedArray.getString(1)
        hintKey = typedArray.getString(0)

        // This runs after super has applied the XML attributes, so a missing key replaces any XML
        // hint or text with null.
        hint = hintKey?.let { localize(it) }
        setText(textKey?.let { localize(it) })

        typedArray.recycle()

        context.registerReceiver(broadcastReceiver, IntentFilter(BrilicApplication.instance.localizator.ACTION_LANG_CHAGED))
    }

    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BrilicApplication.instance.localizator.ACTION_LANG_CHAGED) {
                // A null key leaves the current value alone, so text set in code survives a
                // language change.
                if (hintKey != null)
                    hint = hintKey?.let { localize(it) }
                if (textKey != null)
                    setText(textKey?.let { localize(it) })
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        try {
            // This throws IllegalArgumentException when the receiver was never registered, as with
            // the one-argument constructor.
            context.unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

}
