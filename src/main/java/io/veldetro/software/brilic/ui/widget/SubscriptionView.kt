/*
 * Shows one subscription plan as a selectable row. Each constructor inflates
 * list_item_subscription into the view, caches its five labels and fills in the title and price.
 * Setting isChecked runs toggleSelection, which changes the title and price text size between 14
 * and 25, opens or collapses the description and fades it in or out. The useAnimation flag decides
 * whether this happens over 300 ms or at once.
 */
package io.veldetro.software.brilic.ui.widget

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import android.widget.TextView

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.Subscription
import io.veldetro.software.brilic.utils.localize
import io.veldetro.software.brilic.utils.toPx

import kotlin.properties.Delegates

class SubscriptionView : RelativeLayout {
    /**
     * Only the constructor taking a Subscription sets this, so updateUi checks isInitialized
     * before reading it.
     */
    lateinit var subscription: Subscription

    lateinit var titleLabel: TextView
    lateinit var isCurrentLabel: TextView
    lateinit var descriptionLabel: TextView
    lateinit var priceLabel: TextView
    lateinit var periodLabel: TextView

    /**
     * toggleSelection reads this at the moment isChecked is assigned. When it is false, the change
     * jumps straight to its end state.
     */
    private var useAnimation = true
    private val normalTextSize = 14f
    private val scaledTextSize = 25f
    private val maxHeight = 33.toPx()
    /**
     * Collapsed height of the description label, used as the start or end value of its height
     * animation.
     */
    private var invisibleHeight = 0

    /**
     * Delegates.observable calls the handler on every assignment, even one that repeats the
     * current value, so toggleSelection runs each time.
     */
    var isChecked  by Delegates.observable(false) { _, _, newValue ->
        this.toggleSelection(newValue)
    }

    /**
     * GONE rather than INVISIBLE, so the hidden label takes no space in the layout.
     */
    var isCurrent by Delegates.observable(false) { _, _, newValue ->
        this.isCurrentLabel.visibility  = if(newValue){ VISIBLE } else { GONE }
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet, deffStyle: Int): super(context, attrs, deffStyle) {
        initialize(context)
    }

    constructor(context: Context, subscription: Subscription): super(context) {
        this.subscription = subscription

        initialize(context)
    }

    /**
     * Attaches the layout to this view as its parent. The lateinit label fields throw if they are
     * read before this runs.
     */
    private fun initialize(context: Context) {
        val view = View.inflate(context, R.layout.list_item_subscription, this)

        titleLabel = view.findViewById(R.id.planNameLabel)
        isCurrentLabel = view.findViewById(R.id.isCurrentPlanLabel)
        descriptionLabel = view.findViewById(R.id.planDescriptionLabel)
        priceLabel = view.findViewById(R.id.priceLabel)
        periodLabel = view.findViewById(R.id.periodLabel)

        updateUi()
    }

    /**
     * Repeat everything done in initialize() when the layout is inflated from XML
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        titleLabel = this.findViewById(R.id.planNameLabel)
        isCurrentLabel = this.findViewById(R.id.isCurrentPlanLabel)
        descriptionLabel = this.findViewById(R.id.planDescriptionLabel)
        priceLabel = this.findViewById(R.id.priceLabel)
        periodLabel = this.findViewById(R.id.periodLabel)

        updateUi()
    }

    // MARK: - UI

    /**
     *  Sets isChecked, animating the change only when checking.
     */
    fun animateOnlyTrue(check: Boolean) {
        if(check) {
            isChecked = check
        }
        else {
            // The flag is restored at once, so only this one assignment skips the animation. For
            // example, animateOnlyTrue(false) collapses the description instantly, while
            // animateOnlyTrue(true) animates it open.
            useAnimation = false; isChecked = check; useAnimation = true
        }
    }

    /**
     *  Sets isChecked, animating the change only when unchecking.
     */
    fun animateOnlyFalse(check: Boolean) {
        if(!check) {
            isChecked = check
        }
        else {
            useAnimation = false; isChecked = check; useAnimation = true
        }
    }

    private fun updateUi() {
        // A view inflated from a layout has no subscription yet.
        if (!::subscription.isInitialized) return
        // Any period other than year or half, including an unknown one, gets the one-month title.
        when(subscription.period) {
            "year" -> titleLabel.text = "one_year".localize()
            "half" -> titleLabel.text = "six_moths".localize()
            else -> titleLabel.text = "one_month".localize()
        }

        // The localized string is the format pattern, and the price is its only argument.
        priceLabel.text = "price_d".localize().format(subscription.price)
    }

    internal fun toggleSelection(isSelected: Boolean) {
        val startTextSize = if (isSelected) normalTextSize else scaledTextSize
        val textSize = if (isSelected) scaledTextSize else normalTextSize

        // Start values are fixed rather than read from the view. Selecting always goes from 0 to
        // maxHeight, and deselecting goes from maxHeight to 0.
        val startHeight = if (isSelected) invisibleHeight else maxHeight
        val targetHeight = if (isSelected) maxHeight else invisibleHeight


        val startAlpha = if (isSelected) 0f else 1f
        val targetAlpha = if (isSelected) 1f else 0f

        // Also sets View's own selected state, which a ViewGroup passes on to its children.
        this.isSelected = isSelected

        isCurrentLabel.setTextColor(if (isSelected) resources.getColor(R.color.lightBlue) else resources.getColor(R.color.colorGrey))

        if (!useAnimation) {
            titleLabel.textSize = textSize
            priceLabel.textSize = textSize

            descriptionLabel.layoutParams.height = targetHeight
            descriptionLabel.alpha = targetAlpha

            return
        }


        val textSizeAnimation = ValueAnimator.ofFloat(startTextSize, textSize)
        textSizeAnimation.addUpdateListener {
            val textSizeFloat = it.animatedValue as Float
            titleLabel.textSize = textSizeFloat
            priceLabel.textSize = textSizeFloat
        }

        val heightAnimation = ValueAnimator.ofInt(startHeight, targetHeight)
        heightAnimation.addUpdateListener {
            val newSize = it.animatedValue as Int
            val layoutParams = descriptionLabel.layoutParams
            // Reassigning the params makes the label lay out again at each frame's height.
            layoutParams.height = newSize
            descriptionLabel.layoutParams = layoutParams
        }


        val alphaAnimation = ValueAnimator.ofFloat(startAlpha, targetAlpha)
        alphaAnimation.addUpdateListener {
            val floatVal = it.animatedValue as Float
            descriptionLabel.alpha = floatVal
        }


        // The three animators share the set's duration and ease-in-out interpolator, and they run
        // together.
        val animatorSet = AnimatorSet()
        animatorSet.duration = 300
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.playTogether(textSizeAnimation, heightAnimation, alphaAnimation)
        animatorSet.start()
    }
}
