/*
 * Shows purchasable gifts as fixed-width cells with a price label and a server image. Each holder
 * sets its cell width once, when it is created, from the display size. A tap passes the bound gift
 * and its current adapter position to the delegate. refreshList replaces the whole list.
 */
package io.veldetro.software.brilic.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.Gift
import io.veldetro.software.brilic.utils.displaySize
import io.veldetro.software.brilic.utils.toPx

class GiftsAdapter(val context: Activity) : RecyclerView.Adapter<GiftsAdapter.ViewHolder>() {
    private var gifts: MutableList<Gift> = ArrayList()
    fun refreshList(list: List<Gift>) {
        this.gifts.clear()
        this.gifts.addAll(list)
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftsAdapter.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_gift, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = gifts.size

    override fun onBindViewHolder(holder: GiftsAdapter.ViewHolder, position: Int) {
        val gift = gifts[position]
        holder.gift = gift
        // The price is shown exactly as its toString output.
        holder.priceLabel.text = gift.price.toString()
        Picasso.with(context).load(context.getString(R.string.server_url) + "media/" + gift.imageUrl)
            .into(holder.image)

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var gift: Gift

        init {
            // These are the layout params from inflating with the parent, and their width is
            // overwritten below.
            val layoutParams = itemView.layoutParams

            // A third of the first value from displaySize minus 40.toPx(). For example, if those
            // are 1080 and 120, the width is 360 - 120 = 240.
            val width = displaySize(context).first / 3 - 40.toPx()

            layoutParams.width = width
            itemView.layoutParams = layoutParams

            // gift is set in onBindViewHolder, and adapterPosition is read at tap time, so it
            // reflects the row's position then.
            itemView.setOnClickListener {
                delegate?.didTapOnGift(gift, adapterPosition)
            }
        }

        val image: ImageView = itemView.findViewById(R.id.giftImage)
        val priceLabel: TextView = itemView.findViewById(R.id.giftPriceLabel)


    }

    /**
     * When this is null, taps on gifts are ignored.
     */
    var delegate: GiftsDelegate? = null

    interface GiftsDelegate {
        fun didTapOnGift(gift: Gift, position: Int)
    }


}
