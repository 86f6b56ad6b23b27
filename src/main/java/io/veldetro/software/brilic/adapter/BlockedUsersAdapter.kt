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
import io.veldetro.software.brilic.models.BlockedUsers
import io.veldetro.software.brilic.models.User

/**
 * Rows of the users the signed-in user has blocked. The constructor only keeps the context, since
 * the adapter is built before the activity is created.
 */
class BlockedUsersAdapter(val context: Context) : RecyclerView.Adapter<BlockedUsersAdapter.ViewHolder>() {

    private val items: MutableList<BlockedUsers> = ArrayList()

    fun refreshItems(items: ArrayList<BlockedUsers>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * The position may be NO_POSITION when the row was unbound meanwhile; then nothing is removed.
     */
    fun removeUnblockedUser(position: Int) {
        if (position !in items.indices) return
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_blocked_user, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = items[position].user
        holder.user = user
        holder.userName.text = user.name

        loadAvatar(context, user, holder.avatar)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var user: User
        val avatar: CircleImageView = itemView.findViewById(R.id.userAvatar)
        val userName: TextView = itemView.findViewById(R.id.userName)
    }
}

/** A user's avatar thumbnail in a round image, or the placeholder of their gender. */
internal fun loadAvatar(context: Context, user: User, into: CircleImageView) {
    val placeholder = if (user.gender == "male") R.drawable.ic_men_placeholder_small
    else R.drawable.ic_women_placeholder_small
    val avatarThumb = user.avatarThumb
    if (avatarThumb?.isNotEmpty() == true) {
        // noFade: CircleImageView cannot draw Picasso's fading drawable.
        Picasso.with(context).load(context.getString(R.string.server_url) + "media/" + avatarThumb)
            .placeholder(placeholder)
            .error(placeholder)
            .noFade()
            .into(into)
    } else {
        into.setImageResource(placeholder)
    }
}
