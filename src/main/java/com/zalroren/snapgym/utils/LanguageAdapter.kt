/*
 * Lists languages in a RecyclerView and reports taps through onLanguageSelected. The entry whose
 * code equals currentLanguageCode gets a visible check and a bold name. updateList swaps in a new
 * list, such as a search result, and redraws every row.
 */
package com.zalroren.snapgym.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalroren.snapgym.R

class LanguageAdapter(
    private var languages: List<Language>,
    private val currentLanguageCode: String,
    private val onLanguageSelected: (Language) -> Unit
) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {

    fun updateList(newList: List<Language>) {
        languages = newList
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvLanguageName)
        val ivCheck: ImageView = view.findViewById(R.id.ivCheck)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_language, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val lang = languages[position]
        holder.tvName.text = lang.name

        // Both branches set visibility and typeface because rows are recycled; without the else, a
        // row that once showed the current language would keep its check and bold text.
        if (lang.code == currentLanguageCode) {
            holder.ivCheck.visibility = View.VISIBLE
            holder.tvName.setTypeface(null, android.graphics.Typeface.BOLD)
        } else {
            holder.ivCheck.visibility = View.GONE
            holder.tvName.setTypeface(null, android.graphics.Typeface.NORMAL)
        }

        // The lambda captures this row's lang, so a recycled row reports the language it now
        // shows.
        holder.itemView.setOnClickListener {
            onLanguageSelected(lang)
        }
    }

    override fun getItemCount() = languages.size
}
