/*
 * Shows credit packs, each row with its amount and price, and lets the user pick one. refreshList
 * swaps in the whole list. Each pack carries its own isSelected flag, and binding reads that flag,
 * so the selection stays with the pack objects and survives recycling. A tap rewrites every flag,
 * redraws all rows and only then calls the delegate.
 */
package io.veldetro.software.brilic.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.CreditPack

/**
 * Single-choice list of credit packs. The chosen pack's row is drawn selected.
 */
class CreditPacksAdapter(val context: Activity) : RecyclerView.Adapter<CreditPacksAdapter.ViewHolder>() {

    /**
     * Public and mutable: a caller that edits it directly has to call a notify method itself
     * before the rows change.
     */
    val credits: MutableList<CreditPack> = ArrayList()
    private var delegate: CreditPackDelegate? = null

    fun setDelegate(delegate: CreditPackDelegate) {
        this.delegate = delegate
    }

    fun refreshList(list: ArrayList<CreditPack>) {
        credits.clear()
        credits.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_credit_pack, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = credits.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val creditPack = credits[position]
        holder.creditPack = creditPack
        holder.amountLabel.text = creditPack.amount.toString()
        holder.priceLabel.text = creditPack.price.toString()
        // Sets the row view's selected state from the pack's flag, so drawables that depend on
        // that state follow the choice.
        holder.itemView.isSelected = creditPack.isSelected
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var creditPack: CreditPack
        val amountLabel: TextView = itemView.findViewById(R.id.amountLabel)
        val priceLabel: TextView = itemView.findViewById(R.id.priceLabel)

        init {
            itemView.setOnClickListener {
                // Only the tapped pack stays selected.
                credits.forEach { it.isSelected = it == creditPack }
                notifyDataSetChanged()
                // adapterPosition can be NO_POSITION (-1) if the row was unbound between the tap
                // and this call.
                delegate?.didSelectCreditPack(creditPack, adapterPosition)
            }
        }
    }

    interface CreditPackDelegate {
        fun didSelectCreditPack(creditPack: CreditPack, position: Int)
    }
}
