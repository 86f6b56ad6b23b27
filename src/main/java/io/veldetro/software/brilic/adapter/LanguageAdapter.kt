/*
 * Lists languages in one of two modes chosen by applicationLanguage. When it is true, checkboxes
 * are hidden and a row tap hands the Language to the listener; otherwise taps toggle each
 * Language's isSelected flag for a multiple choice. refreshList loads the data, onBindViewHolder
 * draws rows from isSelected, and getSelectedLanguages reads the choices back.
 */
package io.veldetro.software.brilic.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import io.veldetro.software.brilic.R
import io.veldetro.software.brilic.models.Language

class LanguageAdapter(val context: Context, var applicationLanguage: Boolean = false): RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {

    var onItemClickListener: OnItemClickListener? = null
    fun addOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    var languages = ArrayList<Language>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_spoken_language, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return languages.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = languages[position]
        holder.item = item
        // Kept so onClick can ask for a redraw of exactly this row after a toggle.
        holder.boundPosition = position

        holder.name.text = item.name

        if (applicationLanguage) {
            holder.checkbox.visibility = View.GONE
        } else if (item.isSelected) {
            holder.rootLayout.setBackgroundColor(context.resources.getColor(R.color.backElementsColor))
            holder.checkbox.isChecked = true
        } else {
            holder.rootLayout.setBackgroundColor(Color.WHITE)
            holder.checkbox.isChecked = false
        }
    }

    /**
     * Returns the languages flagged isSelected, in list order; the result is empty when none is
     * ticked.
     */
    fun getSelectedLanguages(): ArrayList<Language> {
        return languages.filter { it.isSelected } as ArrayList<Language>
    }

    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * do not change the rows.
     */
    fun refreshList(languages: ArrayList<Language>) {
        this.languages.clear()
        this.languages.addAll(languages)

        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        lateinit var item: Language
        var boundPosition: Int = 0
        val name = itemView.findViewById<TextView>(R.id.name)
        val checkbox = itemView.findViewById<AppCompatCheckBox>(R.id.checkbox)
        val rootLayout = itemView.findViewById<FrameLayout>(R.id.rootLayout)

        init {
            rootLayout.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (applicationLanguage) {
                if (onItemClickListener != null) {
                    onItemClickListener?.onLanguageClick(item)
                }
            } else {
                // The flag lives on the Language object itself, so it survives scrolling. For
                // example, tapping an unticked row at position 2 sets isSelected to true, and
                // notifyItemChanged(2) rebinds it with the backElementsColor background and a
                // checked box.
                item.isSelected = !item.isSelected
                notifyItemChanged(boundPosition)
            }

        }
    }

    interface OnItemClickListener {
        fun onLanguageClick(language: Language)
    }
}
