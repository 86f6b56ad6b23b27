/*
 * Shows users as a grid of square profile tiles, with native ad tiles mixed in for users who are
 * not subscribed. The users list holds nullable entries. A null entry at position 6, 17 or a later
 * multiple of 17 becomes an ad tile, and addItems inserts those nulls at the multiples of 17 above
 * 17. At construction the adapter registers itself for Appodeal native callbacks and collects
 * every ad that is ready. It collects more each time more load. Profile tiles load an avatar,
 * report clicks to delegate, and fall back to a placeholder chosen by gender.
 */
package io.veldetro.software.brilic.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.NativeCallbacks
import com.appodeal.ads.native_ad.views.NativeAdViewContentStream
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.User
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.displaySize
import io.veldetro.software.brilic.utils.getBitmap
import io.veldetro.software.brilic.utils.getCroppedBitmap
import io.veldetro.software.brilic.utils.toPx
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * These view type values match the 0 and 1 returned by getItemViewType, which onCreateViewHolder
 * compares against ADS.
 */
private const val CONTENT = 0
private const val ADS = 1

class HomeDiscoverAdapter(val context: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), NativeCallbacks {

    var users: ArrayList<User?> = ArrayList()
    var delegate: OnItemClickListener? = null
    var ads: MutableList<NativeAd> = mutableListOf()

    init {
        Appodeal.setNativeCallbacks(this)
        fillListWithAd()
    }

    // For non-subscribers, null entries at the ad positions are shown as native ads
    override fun getItemViewType(position: Int): Int {
        return if(BrilicApplication.user.isSubscribed) {
            0
        } else if(position == 6 && users[position] == null || position == 17 && users[position] == null || position > 17 && position%17==0 && users[position] == null) {
            1
        } else {
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder
        if (viewType == ADS) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ads, parent, false)
            holder = AdViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_profile, parent, false)
            holder = ViewHolder(view)
        }

        return holder
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is AdViewHolder) {
            // Every ad tile shows the most recently collected ad. With no ads collected yet, the
            // tile is left without an ad.
            ads.lastOrNull()?.let {
                holder.appodealBanner.nativeAd = it
                holder.appodealBanner.showSponsored(true)
            }
        } else if(holder is ViewHolder){
            // Null entries bind nothing, so a subscriber's null entry shows a tile with whatever
            // it last displayed.
            users[position]?.let {
                holder.setUserWithImage(it)
                holder.status.isSelected = it.isOnline
            }
        }
    }

    fun refreshList(users: List<User?>) {
        this.users.clear()
        this.users.addAll(users)
        notifyDataSetChanged()
    }

    fun deleteAds() {
        ads.clear()

        notifyDataSetChanged()
    }

    /**
     * Example: with 30 entries, adding 10 users gives 40. The loop then runs over 30..40 and
     * inserts one null at 34, which ends with 41 entries. All 11 new entries are reported in the
     * single range insert.
     */
    fun addItems(users: ArrayList<User>) {
        val startIndex = this.users.size
        this.users.addAll(users)

        if(!BrilicApplication.user.isSubscribed && startIndex <= this.users.size) {
            val startIndexWithPrice = startIndex
            // The upper bound is fixed before the loop, so the nulls inserted during the loop do
            // not extend the range. An index equal to the current size appends at the end.
            val endIndexWithPrice = this.users.size

            for (i in startIndexWithPrice..endIndexWithPrice) {
                if (i > 17 && (i % 17) == 0) {
                    this.users.add(i, null)
                }
            }
        }

        notifyItemRangeInserted(startIndex, this.users.size - startIndex)
    }

    /**
     * Pulls one ad at a time until Appodeal returns none. Each ad added refreshes the whole list
     * so ad tiles can bind it.
     */
    private fun fillListWithAd() {
        do {
            val ad = getNativeAdItem()
            if (ad != null) {
                ads.add(ad)

                notifyDataSetChanged()
            }
        } while (ad != null)
    }

    private fun getNativeAdItem(): NativeAd? {
        val nativeAds = Appodeal.getNativeAds(1)

        return if (nativeAds.isNotEmpty()) {
            nativeAds[0]
        } else {
            null
        }
    }

    override fun onNativeClicked(p0: NativeAd?) {
    }

    override fun onNativeExpired() {
    }

    override fun onNativeFailedToLoad() {
    }

    /**
     * Each load event gathers the newly available ads into ads.
     */
    override fun onNativeLoaded() {
        fillListWithAd()
    }

    override fun onNativeShowFailed(p0: NativeAd?) {
    }

    override fun onNativeShown(p0: NativeAd?) {
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val image: RoundedImageView = itemView.findViewById(R.id.itemProfileImage)
        val status: View = itemView.findViewById(R.id.itemProfileStatus)
        lateinit var user: User
        private var avatarLoad: Disposable? = null

        init {
            itemView.setOnClickListener(this)

            // The layout params come from inflating with the parent. This makes every tile square,
            // with a side of half the first value of displaySize minus 10 converted by toPx.
            val layoutParams = itemView.layoutParams
            layoutParams.width = displaySize(context).first / 2 - 10.toPx()
            layoutParams.height = layoutParams.width
            itemView.layoutParams = layoutParams
        }

        fun setUserWithImage(user: User) {
            this.user = user
            // A recycled tile drops the download it started for its earlier user.
            avatarLoad?.dispose()

            if(user.avatarThumb != null) {
                val url = context.getString(R.string.server_url) + "media/${user.avatarThumb}"

                // The plain Picasso load shows the image at once. The cropped bitmap from the
                // stream below then replaces it.
                Picasso.with(context).load(url).into(image)

                avatarLoad = Picasso.with(context).getBitmap(url)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        image.setImageBitmap(getCroppedBitmap(it))
                    }, Consumer {
                        it.printStackTrace()
                        // The download is dropped on rebinding, so this is still the user it was
                        // started for.
                        image.setImageResource(if(this.user.gender == "male") R.drawable.ic_men_placeholder_small else R.drawable.ic_women_placeholder_small)
                    })
            } else {
                // Stops any Picasso load still running into this recycled view, so it cannot
                // overwrite the placeholder.
                Picasso.with(context).cancelRequest(image)
                image.setImageResource(if(user.gender == "male") R.drawable.ic_men_placeholder_small else R.drawable.ic_women_placeholder_small)
            }
        }

        override fun onClick(view: View?) {
            // user is set only by setUserWithImage, so this reports the user most recently bound
            // to the tile.
            delegate?.onProfileClick(user.id, user)
        }
    }

    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val appodealBanner: NativeAdViewContentStream = itemView.findViewById(R.id.adNewsFeed)
    }

    interface OnItemClickListener {
        fun onProfileClick(userId: Int, user: User)
    }

}
