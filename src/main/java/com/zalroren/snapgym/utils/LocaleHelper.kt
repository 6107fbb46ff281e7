package com.zalroren.snapgym.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {

    private const val PREFS_NAME = "locale_prefs"
    private const val KEY_LANGUAGE = "selected_language"

    /**
     * Wraps the given context in the saved language, or English when nothing was chosen yet.
     */
    fun onAttach(context: Context): Context {
        // The caller must use the returned context. The one passed in keeps its old configuration.
        return updateResources(context, getLanguage(context))
    }

    fun getLanguage(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // "en" when nothing was saved.
        return prefs.getString(KEY_LANGUAGE, "en") ?: "en"
    }

    /**
     * Saves the choice first, so screens created afterwards pick it up in onAttach.
     */
    fun setLocale(context: Context, languageCode: String): Context {
        // apply writes to disk in the background, but getLanguage sees the new value at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, languageCode)
            .apply()
        return updateResources(context, languageCode)
    }

    private fun updateResources(context: Context, languageCode: String): Context {
        val locale = Locale(languageCode)
        // Changes the process-wide default locale, which also affects formatting outside
        // resources.
        Locale.setDefault(locale)

        // A copy of the current configuration keeps everything else (night mode, font scale) as
        // it is and changes only the locale and the layout direction that follows it.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }
}
