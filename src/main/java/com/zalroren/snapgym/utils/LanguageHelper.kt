/*
 * Holds the app's fixed set of languages and a bottom-sheet picker for them. showLanguageDialog
 * reads the saved language from LocaleHelper and fills a LanguageAdapter with supportedLanguages.
 * Typing in the search box filters the list by name. Choosing a different language stores it
 * through LocaleHelper, then finishes the activity and starts it again with its own intent and a
 * fade.
 */
package com.zalroren.snapgym.utils

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalroren.snapgym.R

object LanguageHelper {

    /**
     * Codes are compared with LocaleHelper's stored value to mark the current entry, while names
     * are what the search box filters on, so a query such as "deu" matches German through
     * "Deutsch".
     */
    val supportedLanguages = listOf(
        Language("en", "English"),
        Language("ur", "Urdu / اردو"),
        Language("es", "Spanish / Español"),
        Language("fr", "French / Français"),
        Language("de", "German / Deutsch"),
        Language("ar", "Arabic / العربية"),
        Language("hi", "Hindi / हिन्दी"),
        Language("zh", "Chinese / 中文"),
        Language("pt", "Portuguese / Português"),
        Language("ru", "Russian / Русский"),
        Language("ja", "Japanese / 日本語")
    )

    fun showLanguageDialog(activity: Activity) {
        val dialog = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_bottom_sheet_languages, null)
        dialog.setContentView(view)

        val etSearch = view.findViewById<EditText>(R.id.etSearchLanguage)
        val recyclerView = view.findViewById<RecyclerView>(R.id.languagesRecyclerView)

        val currentLang = LocaleHelper.getLanguage(activity)
        // The adapter marks the language read when the sheet opened; the sheet is dismissed before
        // any change is applied.
        val adapter = LanguageAdapter(supportedLanguages, currentLang) { selectedLang ->
            dialog.dismiss()
            // Picking the language already in use only closes the sheet, with no restart.
            if (selectedLang.code != currentLang) {
                LocaleHelper.setLocale(activity, selectedLang.code)
                // Recreate activity to apply changes immediately
                val intent = activity.intent
                activity.finish()
                activity.startActivity(intent)
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
        
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The query is matched as a case-insensitive substring of the full name, and an
                // empty query matches every entry, so clearing the box restores the whole list.
                val query = s.toString().trim().lowercase()
                val filtered = supportedLanguages.filter { it.name.lowercase().contains(query) }
                adapter.updateList(filtered)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        dialog.show()
    }
}
