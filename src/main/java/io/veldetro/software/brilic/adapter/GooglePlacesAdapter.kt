/*
 * Lists Google Places autocomplete predictions, with the primary text as the title and the
 * secondary text as the subtitle. refreshList copies a new batch into result and redraws every
 * row. Each holder keeps the prediction it was bound to, and a tap passes that prediction to the
 * listener registered through addOnItemClickListener.
 */
package io.veldetro.software.brilic.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.AutocompletePrediction
import io.veldetro.software.brilic.R

class GooglePlacesAdapter(context: Context) : RecyclerView.Adapter<GooglePlacesAdapter.ViewHolder>() {

    /**
     * This list is public. If code outside refreshList changes it, that code has to notify the
     * adapter itself.
     */
    val result: ArrayList<AutocompletePrediction> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_location,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return result.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = result[position]
        holder.item = item
        // Passing null as the style returns the text without highlight spans.
        holder.name.text = item.getPrimaryText(null)
        holder.subtitle.text = item.getSecondaryText(null)

    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val name: TextView = itemView.findViewById(R.id.itemLocationName)
        val subtitle: TextView = itemView.findViewById(R.id.itemLocationSubtitle)
        /**
         * Set in onBindViewHolder before the row can be tapped, and read by onClick.
         */
        lateinit var item: AutocompletePrediction

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // The whole prediction is passed on, so the listener can read its place id or texts.
            // With no listener set, nothing happens.
            if (onItemClickListener != null) onItemClickListener?.onCountryClicked(item)
        }
    }


    /**
     * Holds one listener only, so a later addOnItemClickListener call replaces the earlier one.
     */
    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onCountryClicked(item: AutocompletePrediction)
    }

    fun refreshList(result: ArrayList<AutocompletePrediction>) {
        this.result.clear()
        this.result.addAll(result)
        this.notifyDataSetChanged()
    }

    fun addOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }
}
