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
    // Only a view attached again can have missed a language change.
    private var wasDetached = false

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        getAttrs(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, deffStyle: Int) : super(context, attrs, deffStyle) {
        getAttrs(context, attrs)
    }

    private fun getAttrs(context: Context, attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs
                , R.styleable.LocalizedEditText, 0, 0)
        textKey = typedArray.getString(R.styleable.LocalizedEditText_locet_textkey)
        hintKey = typedArray.getString(R.styleable.LocalizedEditText_locet_hintkey)

        // This runs after super has applied the XML attributes; a missing key leaves the XML hint
        // or text as it is.
        hintKey?.let { hint = localize(it) }
        textKey?.let { setText(localize(it)) }

        typedArray.recycle()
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

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        context.registerReceiver(broadcastReceiver, IntentFilter(BrilicApplication.instance.localizator.ACTION_LANG_CHAGED))
        // A change made while the view was detached went unheard, so its keys are translated again;
        // on the first attach the constructor's translation, or any text set since, stays.
        if (wasDetached) broadcastReceiver.onReceive(context, Intent(BrilicApplication.instance.localizator.ACTION_LANG_CHAGED))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        wasDetached = true
        try {
            // Undoes the registration made in onAttachedToWindow; this throws
            // IllegalArgumentException if the receiver is not registered.
            context.unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

}
