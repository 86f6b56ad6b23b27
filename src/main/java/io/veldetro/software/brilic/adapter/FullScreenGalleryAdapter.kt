/*
 * Backs a ViewPager with one full-size gallery image per page. instantiateItem inflates a page,
 * loads its image through Picasso from the server media path with the item's own placeholder on
 * error, adds the page to the container and returns the view itself as the page key.
 * isViewFromObject and destroyItem both rely on that key being the view. refreshImages replaces
 * the image list and asks the pager to rebuild.
 */
package io.veldetro.software.brilic.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.squareup.picasso.Picasso
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.Gallery

class FullScreenGalleryAdapter(val context: Context) : PagerAdapter() {
    private var inflater: LayoutInflater = LayoutInflater.from(context)
    var images: MutableList<Gallery> = ArrayList()
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // A page matches its key only when the key is the same view returned by instantiateItem.
        return view == `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val contentView = inflater.inflate(R.layout.list_item_full_image, container, false)

        val imageView = contentView.findViewById<ImageView>(R.id.imageView)

        val image = images[position]

        // If the load fails, the image shows the drawable given by this item's imagePlaceHolder.
        Picasso.with(context).load(context.getString(R.string.server_url) + "media/" + image.image)
            .error(image.imagePlaceHolder)
            .into(imageView)
        container.addView(contentView, 0)
        return contentView
    }

    fun refreshImages(images: List<Gallery>) {
        this.images.clear()
        this.images.addAll(images)
        notifyDataSetChanged()

    }


}
