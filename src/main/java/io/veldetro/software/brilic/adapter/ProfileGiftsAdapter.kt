package io.veldetro.software.brilic.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.GiftData

/**
 * Horizontal row of the gifts a profile has received.
 */
class ProfileGiftsAdapter(val context: Activity) : RecyclerView.Adapter<ProfileGiftsAdapter.ViewHolder>() {

    private val gifts: MutableList<GiftData> = ArrayList()

    /**
     * Set as a property by some callers and through setDelegate by others. The setter gets another
     * JVM name so it does not clash with setDelegate.
     */
    @set:JvmName("assignDelegate")
    var delegate: ProfileGiftsDelegate? = null

    fun setDelegate(delegate: ProfileGiftsDelegate) {
        this.delegate = delegate
    }

    fun refreshList(list: ArrayList<GiftData>) {
        gifts.clear()
        gifts.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * A newly sent gift goes first in the row.
     */
    fun addItem(giftData: GiftData) {
        gifts.add(0, giftData)
        notifyItemInserted(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_profile_gift, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = gifts.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val giftData = gifts[position]
        holder.giftData = giftData
        Picasso.with(context).load(context.getString(R.string.server_url) + "media/" + giftData.gift.imageUrl)
            .into(holder.image)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var giftData: GiftData
        val image: ImageView = itemView.findViewById(R.id.giftImage)

        init {
            itemView.setOnClickListener { delegate?.didTapOnProfileGift(giftData, adapterPosition) }
        }
    }

    interface ProfileGiftsDelegate {
        fun didTapOnProfileGift(giftData: GiftData, position: Int)
    }
}
