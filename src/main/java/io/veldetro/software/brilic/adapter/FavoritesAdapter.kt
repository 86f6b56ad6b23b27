/*
 * Shows a list of Favorite relations in a RecyclerView, and each row shows the user on the other
 * side of the relation with avatar, name, online dot and relative time. The rows come from the
 * private items list: refreshList and refreshItems replace it, addItems appends to it, deleteItems
 * empties it and statusChanged edits it in place, and each of them then tells RecyclerView which
 * rows to redraw. onBindViewHolder chooses the user to show and stores it in the holder, and the
 * holder's click handler later reads it to report that user's id. Each holder keeps its avatar
 * download so that the next bind of that row can cancel it.
 */
package io.veldetro.software.brilic.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.Favorite
import io.veldetro.software.brilic.models.User
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.getBitmap
import io.veldetro.software.brilic.utils.getCroppedBitmap
import io.veldetro.software.brilic.utils.timeAgo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FavoritesAdapter(val context: Context) :
    RecyclerView.Adapter<FavoritesAdapter.ViewHolder>() {

    /**
     * Only the adapter's own methods change this list, so each change is followed by the matching
     * notify call.
     */
    private val items: MutableList<Favorite> = ArrayList()

    fun refreshList(items: List<Favorite>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun addItems(items: List<Favorite>) {
        // New rows start at the old size. For example, with 5 rows and 3 incoming of which 1 is
        // already present, the range starts at 5 with a count of 2.
        val firstNew = this.items.size
        var numberAdded = 0
        items.map {
            // contains uses Favorite's equals, so an incoming item equal to an existing one is
            // dropped.
            if (!this.items.contains(it)) {
                this.items.add(it)
                numberAdded++
            }
        }
        notifyItemRangeInserted(firstNew, numberAdded)
    }

    fun statusChanged(userId: Int, online: Boolean) {
        // Collects every favorite in which userId appears on either side.
        val updatedList = this.items
            .filter { (it.user.id == userId || it.likedUser.id == userId) }
        updatedList.forEach {
            // likedUser is checked first, so a favorite with userId on both sides only has its
            // likedUser flag updated.
            if (it.likedUser.id == userId) {
                it.likedUser.isOnline = online
                // indexOf returns the position of the first item equal to this one.
                this.notifyItemChanged(this.items.indexOf(it))
            } else if (it.user.id == userId) {
                it.user.isOnline = online
                this.notifyItemChanged(this.items.indexOf(it))
            }
        }
    }

    fun deleteItems() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_favorite_item, parent, false)
        return ViewHolder(
            view
        )
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Show the other side of the favorite relation, not the signed-in user
        holder.user = if (BrilicApplication.user.id == item.likedUser.id) item.user
        else item.likedUser
        // Sets the selected state from the shown user's online flag.
        holder.onlineIndicator.isSelected = holder.user.isOnline
        val avatarThumb = holder.user.avatarThumb
        // A recycled row drops the download it started for its earlier user.
        holder.avatarLoad?.dispose()
        // A null or empty thumbnail goes straight to the placeholder.
        if (avatarThumb?.isNotEmpty() == true) {
            // The URL is the server_url string resource, then "media/", then the thumbnail path.
            val url = context.getString(R.string.server_url) + "media/" + holder.user.avatarThumb
            // The download runs on the io scheduler, and the result is delivered on the main
            // thread so the ImageView can be set.
            holder.avatarLoad = Picasso.with(context).getBitmap(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    holder.photoImg.setImageBitmap(getCroppedBitmap(it))
                }, {
                    // A failed download shows the same placeholder as a missing thumbnail. "male"
                    // picks the men's drawable, and any other gender value picks the women's.
                    holder.photoImg.setImageResource(
                        if (holder.user.gender == "male") R.drawable.ic_men_placeholder_small
                        else R.drawable.ic_women_placeholder_small
                    )
                })
        } else {
            holder.photoImg.setImageResource(
                if (holder.user.gender == "male") R.drawable.ic_men_placeholder_small
                else R.drawable.ic_women_placeholder_small
            )
        }

        holder.userName.text = holder.user.name
        // A null result from timeAgo leaves the label blank.
        holder.timeAgo.text = item.date.timeAgo() ?: ""
    }

    /**
     * Stays null until a listener is set, and while it is null, taps do nothing.
     */
    var onFavoriteClickListener: FavoritesAdapter.OnFavoriteClickListener? = null


    fun setOnFavoriteCLickLIstener(onFavoriteClickListener: FavoritesAdapter.OnFavoriteClickListener) {
        this.onFavoriteClickListener = onFavoriteClickListener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        val photoImg: CircleImageView = itemView.findViewById(R.id.profileImage)
        val userName: TextView = itemView.findViewById(R.id.userName)
        val timeAgo: TextView = itemView.findViewById(R.id.timeAgo)
        /**
         * onBindViewHolder sets this before the row is shown, and onClick reads it.
         */
        lateinit var user: User
        val onlineIndicator: View = itemView.findViewById(R.id.onlineIndicator)
        /**
         * The Rx subscription for this row's current avatar download, which onBindViewHolder
         * disposes when it binds the row again.
         */
        var avatarLoad: Disposable? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // Reports the id of the user shown in the row, which is the other side of the
            // favorite.
            if (onFavoriteClickListener != null) onFavoriteClickListener?.onUserClick(user.id)
        }
    }

    interface OnFavoriteClickListener {
        fun onUserClick(userId: Int)
    }

    /**
     * Replaces the whole list and redraws every row, the same as refreshList.
     */
    fun refreshItems(items: List<Favorite>) {
        this.items.clear()
        this.items.addAll(items)
        this.notifyDataSetChanged()
    }


}
