/*
 * Shows a swipeable, full-screen pager of gallery images passed in the launching intent. When the
 * screen is opened from a message, it also lets the user save the image on the current page to the
 * device. onCreate locks portrait full-screen mode, initialises the shared image loader, gives the
 * adapter the parcelable list and jumps to the requested index. The download button maps the
 * pager's position back into that same list, so the adapter and the list must keep the same order.
 * downloadImg builds a server URL, has the loader fetch a bitmap, and uses the loading callbacks
 * to set the button's label and clickability.
 */
package io.veldetro.software.brilic.ui

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.View

import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.adapter.FullScreenGalleryAdapter
import io.veldetro.software.brilic.models.Gallery
import io.veldetro.software.brilic.utils.ParentActivity
import io.veldetro.software.brilic.utils.setFullScreen
import io.veldetro.software.brilic.utils.setStatusbarColor

import kotlinx.android.synthetic.main.activity_gallery.*

import java.text.SimpleDateFormat
import java.util.Calendar

class GalleryActivity : ParentActivity() {
    val imgLoader = ImageLoader.getInstance()
    lateinit var adapter: FullScreenGalleryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setFullScreen(this, 1)
        setContentView(R.layout.activity_gallery)
        // The loader must be initialised here, before downloadImg calls loadImage; the default
        // configuration is built from this activity as context.
        imgLoader.init(ImageLoaderConfiguration.createDefault(this@GalleryActivity))
        setStatusbarColor(this@GalleryActivity, resources.getColor(android.R.color.black))

        adapter = FullScreenGalleryAdapter(this@GalleryActivity)

        closeBtn.setOnClickListener {
            finish()
        }

        viewPager.adapter = adapter
        // The intent must carry extras. A missing "gallery" extra closes the screen at once, and
        // the early return skips all the setup below.
        if (!intent.extras!!.containsKey("gallery")) {
            finish()
            return
        }


        if (intent.hasExtra("fromMessage")) {
            downloadBtn.visibility = View.VISIBLE
        } else downloadBtn.visibility = View.GONE

        // index defaults to 0 when absent. The pager smooth-scrolls to it only after the adapter
        // has received the images.
        val index: Int = intent.extras!!.getInt("index", 0)
        val images: ArrayList<Gallery> =
            intent.extras!!.getParcelableArrayList<Gallery>("gallery")!!



        adapter.refreshImages(images)


        viewPager.setCurrentItem(index, true)

        // Saves the image of the page on screen.
        downloadBtn.setOnClickListener {
            // currentItem indexes the same list the adapter was given, so page n saves images[n];
            // that item's image must be non-null.
            val galleryItem = images[viewPager.currentItem]
            downloadImg(galleryItem.image!!)
        }
    }

    fun downloadImg(url: String) {

        // Only a leading "/media/" is stripped, so the prefix is not doubled: "/media/a.jpg" and
        // "a.jpg" both become server_url + "media/a.jpg".
        val imgUrl = if (url.startsWith("/media/")) url.replaceFirst("/media/", "") else url
        var fullUrl = getString(R.string.server_url) + "media/${imgUrl}"
        imgLoader!!.loadImage(fullUrl, object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                super.onLoadingComplete(imageUri, view, loadedImage)
                val now = Calendar.getInstance().getTime()
                // The saved title is "brilic_" plus this timestamp. kk gives hours 1 to 24, so
                // half past midnight formats as 24:30.
                val df = SimpleDateFormat("yyyy_MM_dd_kk:mm:ss")
                val formattedDate = df.format(now)
                MediaStore.Images.Media.insertImage(
                    contentResolver,
                    loadedImage,
                    "brilic_${formattedDate}",
                    null
                )

                downloadBtn.text = "Done"
                // The button stays unclickable from onLoadingStarted while "Done" shows, then
                // becomes usable again after one second.
                Handler().postDelayed({
                    downloadBtn.text = "Download"
                    downloadBtn.isClickable = true

                }, 1000)

            }

            // Clicks are disabled from the start of a load until it completes, fails or is
            // cancelled.
            override fun onLoadingStarted(imageUri: String?, view: View?) {
                super.onLoadingStarted(imageUri, view)
                downloadBtn.text = "Downloading"
                downloadBtn.isClickable = false
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                super.onLoadingCancelled(imageUri, view)
                downloadBtn.text = "Download"
                downloadBtn.isClickable = true

            }

            // Failure and cancellation both restore the idle label and clickability without
            // telling the user anything.
            override fun onLoadingFailed(
                imageUri: String?,
                view: View?,
                failReason: FailReason?
            ) {
                super.onLoadingFailed(imageUri, view, failReason)
                downloadBtn.text = "Download"
                downloadBtn.isClickable = true

            }
        })
    }


}
