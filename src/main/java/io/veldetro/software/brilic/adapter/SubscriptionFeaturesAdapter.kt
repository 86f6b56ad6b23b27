/*
 * Builds each page view only when the pager asks for it in instantiateItem, fills it from the
 * feature at that position, and returns the view itself as the page's key. isViewFromObject
 * compares against that key, and destroyItem removes the same view. refreshImages replaces the
 * whole feature list.
 */
package io.veldetro.software.brilic.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.SubscriptionFeature

/**
 * Pages of the subscription features: picture, title and description.
 */
class SubscriptionFeaturesAdapter(val context: Context) : PagerAdapter() {
    private var inflater: LayoutInflater = LayoutInflater.from(context)
    private val features: MutableList<SubscriptionFeature> = ArrayList()

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Pages are identified by their root view, which instantiateItem returns.
        return view == `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // This cast holds because instantiateItem returns the inflated View as the page object.
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return features.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val contentView = inflater.inflate(R.layout.list_item_subscription_feature, container, false)
        val feature = features[position]
        contentView.findViewById<ImageView>(R.id.featureImage).setImageResource(feature.image)
        contentView.findViewById<TextView>(R.id.featureTitle).text = feature.title
        contentView.findViewById<TextView>(R.id.featureDescription).text = feature.descrtption
        // The pager expects instantiateItem to add the page to the container. It is inflated with
        // attachToRoot false, so without this line it would never be shown.
        container.addView(contentView)
        return contentView
    }

    fun refreshImages(features: ArrayList<SubscriptionFeature>) {
        this.features.clear()
        this.features.addAll(features)
        // The default getItemPosition reports pages as unchanged, so this mainly updates the page
        // count. Pages that were already built can keep showing their old content.
        notifyDataSetChanged()
    }
}
