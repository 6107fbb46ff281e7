package com.zalroren.snapgym.utils

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * The dark-mode flag is kept in its own preferences file, apart from the locale choice.
 */
object ThemeHelper {

    private const val PREFS_NAME = "theme_prefs"
    private const val KEY_DARK_MODE = "dark_mode"

    /**
     * Called once at app start; without a saved choice the app starts in light mode.
     */
    fun applyTheme(context: Context) {
        val mode = if (isDarkModeEnabled(context)) {
            AppCompatDelegate.MODE_NIGHT_YES
        } else {
            AppCompatDelegate.MODE_NIGHT_NO
        }
        // Applies to the whole app process, not only to the given context.
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    fun isDarkModeEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // false when nothing was saved.
        return prefs.getBoolean(KEY_DARK_MODE, false)
    }

    /**
     * The choice is saved before it is applied, because setDefaultNightMode recreates the running
     * activities and they read it back in BaseActivity.onResume.
     */
    fun setDarkMode(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DARK_MODE, enabled)
            .apply()
        applyTheme(context)
    }
}
