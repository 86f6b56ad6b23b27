/*
 * Shows the current user followed by other users as avatar-and-name rows, with the first row using
 * a larger layout unless that user is a top user. refreshList puts BrilicApplication.user at index
 * 0 before the given users and redraws. getItemViewType then picks CurrentViewHolder or ViewHolder
 * for each position, and onBindViewHolder fills the chosen holder. Each holder keeps the
 * Disposable of its avatar download so a rebind can cancel it, and each holder forwards taps to
 * the optional delegate.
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
import io.veldetro.software.brilic.models.User
import io.veldetro.software.brilic.utils.BrilicApplication
import io.veldetro.software.brilic.utils.getBitmap
import io.veldetro.software.brilic.utils.getCroppedBitmap
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class HomeTopUserAdapter(val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Serves both as the view-type code for the large current-user row and as the position that
     * row takes, since refreshList always puts BrilicApplication.user at index 0.
     */
    private var currentUserViewType = 0
    private var otherUsersViewType = 1

    /**
     * Position 0 gets the large layout only while the current user is not a top user. For example,
     * with isTopUser true, position 0 returns 1 and is drawn as an ordinary ViewHolder row. Every
     * other position returns 1.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == currentUserViewType)
            return if (BrilicApplication.user.isTopUser) otherUsersViewType else currentUserViewType
        return otherUsersViewType
    }

    /**
     * Receives row taps; while it is null, taps do nothing.
     */
    var delegate: OnItemClickListener? = null
    var users = mutableListOf<User>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == currentUserViewType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_top_profile, parent, false)
            return CurrentViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_top_profile, parent, false)
            return ViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = users[position]

        // Matched by id, so when the current user is drawn with the ordinary layout, its online
        // indicator is hidden instead of showing a status.
        val isCurrentUser = item.id == BrilicApplication.user.id
        if (holder is ViewHolder) {
            holder.user = item

            if (isCurrentUser) {
                holder.statusIndicator.visibility = View.GONE
            } else {
                holder.statusIndicator.visibility = View.VISIBLE
                // The indicator's selected state carries the online flag, so a recycled row is
                // given the new user's value on every bind.
                holder.statusIndicator.isSelected = item.isOnline
            }

            // A recycled row drops the download it started for its earlier user.
            holder.avatarLoad?.dispose()
            if (!item.avatarThumb.isNullOrEmpty()) {
                // The URL is the server_url string resource followed by media/ and the thumb name.
                // An empty or null thumb skips the download and goes straight to the placeholder.
                val avatarUrl: String = context.getString(R.string.server_url) + "media/${item.avatarThumb}"
                // The bitmap is fetched on the io scheduler and set on the main thread after
                // passing through getCroppedBitmap. A failed load falls back to the same
                // placeholder as a missing thumb, and any gender other than male gets the women
                // image.
                holder.avatarLoad = Picasso.with(context).getBitmap(avatarUrl).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                    holder.imageView.setImageBitmap(getCroppedBitmap(it))
                }, {
                    holder.imageView.setImageResource(if (item.gender == "male") R.drawable.ic_men_placeholder_small else R.drawable.ic_women_placeholder_small)
                })
            } else {
                holder.imageView.setImageResource(if (item.gender == "male") R.drawable.ic_men_placeholder_small else R.drawable.ic_women_placeholder_small)
            }
            holder.name.text = item.name
        } else if (holder is CurrentViewHolder) {
            holder.user = item

            holder.avatarLoad?.dispose()
            if (!item.avatarThumb.isNullOrEmpty()) {
                val avatarUrl: String = context.getString(R.string.server_url) + "media/${item.avatarThumb}"
                // Loads the avatar the same way as the ordinary row, but the fallbacks use the
                // larger placeholder drawables of this layout.
                holder.avatarLoad = Picasso.with(context).getBitmap(avatarUrl).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                    holder.imageView.setImageBitmap(getCroppedBitmap(it))
                }, {
                    holder.imageView.setImageResource(if (item.gender == "male") R.drawable.ic_men_placeholder else R.drawable.ic_women_placeholder)
                })
            } else {
                holder.imageView.setImageResource(if (item.gender == "male") R.drawable.ic_men_placeholder else R.drawable.ic_women_placeholder)
            }
            holder.name.text = item.name
        }
    }

    /**
     * Replaces the contents in place with the current user first, so the given users shift down by
     * one; for example, three users give an item count of four.
     */
    fun refreshList(users: ArrayList<User>) {
        this.users.clear()
        this.users.add(BrilicApplication.user)
        this.users.addAll(users)

        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onProfileClick(userId: Int)
        fun didTapOnCurrentUser(user: User)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Assigned on every bind, so a tap reports the user this row currently shows.
         */
        lateinit var user: User
        val imageView: CircleImageView = itemView.findViewById(R.id.homeTopProfileImageView)
        val name: TextView = itemView.findViewById(R.id.homeTopProfilePeopleName)
        val statusIndicator: View = itemView.findViewById(R.id.onlineIndicator)
        var avatarLoad: Disposable? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            delegate?.onProfileClick(user.id)
        }
    }

    inner class CurrentViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        lateinit var user: User
        val imageView: CircleImageView = itemView.findViewById(R.id.defaultProfileImageView)
        val name: TextView = itemView.findViewById(R.id.defaultProfileName)
        private val pulseView: View = itemView.findViewById(R.id.homeTopDefaultTopProfilePulse)
        var avatarLoad: Disposable? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            delegate?.didTapOnCurrentUser(user)
        }
    }
}
