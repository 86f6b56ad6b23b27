/*
 * Feeds a ViewPager with one page per Gallery entry, showing that entry's server image, adding a
 * play icon for videos and reporting taps by index to the GalleryDelegate. The images list is
 * replaced through refreshImages and clearImages. Because getItemPosition returns POSITION_NONE,
 * the pager rebuilds every page after each change.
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
import io.veldetro.software.brilic.utils.getBitmap
import io.veldetro.software.brilic.utils.getCroppedBitmap
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UsersGalleryAdapter(val context: Context) : PagerAdapter(){
    private var inflater: LayoutInflater = LayoutInflater.from(context)
    var delegate: GalleryDelegate? = null
    var images: MutableList<Gallery> = mutableListOf()

    /**
     * instantiateItem returns the page view itself, so the key object and the view are the same.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return images.size
    }

    /**
     * Every page is rebuilt when the list changes, so refreshImages and clearImages leave no
     * stale page behind.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    /**
     * The bitmap is fetched on the io scheduler, cropped by getCroppedBitmap and set on the main
     * thread; any error shows the entry's imagePlaceHolder instead.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = inflater.inflate(R.layout.gallery_image_layout, container, false)!!
        val imageView = itemView.findViewById<ImageView>(R.id.imageView)
        val playImg = itemView.findViewById<ImageView>(R.id.playBnt)
        val gallery = images[position]
        playImg.visibility = if (gallery.type == Gallery.Type.VIDEO) View.VISIBLE else View.GONE
        val imageURL = context.getString(R.string.server_url) + "media/" + gallery.image

        Picasso.with(context).getBitmap(imageURL)
            .cache()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap ->
                imageView.setImageBitmap(getCroppedBitmap(bitmap))
            }, {
                imageView.setImageResource(gallery.imagePlaceHolder)
            })

        container.addView(itemView, 0)

        // position is captured when the page is built; it stays correct because every list change
        // rebuilds all pages.
        itemView.setOnClickListener {
            if (gallery.type == Gallery.Type.IMAGE) {
                delegate?.didTapOnImage(position)
            } else {
                delegate?.didTapOnVideo(position)
            }
        }

        return itemView
    }

    /**
     * Copies the given entries into the adapter's own list rather than keeping the caller's list.
     */
    fun refreshImages(images: List<Gallery>) {
        this.images.clear()
        this.images.addAll(images)
        notifyDataSetChanged()
    }

    fun clearImages() {
        this.images.clear()
        notifyDataSetChanged()
    }

    interface GalleryDelegate {
        fun didTapOnImage(atIndex: Int)
        fun didTapOnVideo(atIndex: Int)
    }
}
