package com.zalroren.snapgym

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.zalroren.snapgym.utils.LocaleHelper
import com.zalroren.snapgym.utils.ThemeHelper

/**
 * Every screen that extends this class gets the saved locale and a status bar that matches the
 * theme.
 */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped before the superclass stores it, so resources resolve in the
        // chosen locale from the start.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so a theme change made on another screen shows here when the
        // user returns.
        updateStatusBarColor()
    }

    private fun updateStatusBarColor() {
        val isDark = ThemeHelper.isDarkModeEnabled(this)
        
        // Handle Status Bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // A translucent status bar would ignore statusBarColor, so the flag is cleared before the
        // color is set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // Set color based on mode
        // Light: #FAFAFA
        // Dark: #121212
        val bgColor = if (isDark) "#121212" else "#FAFAFA"
        window.statusBarColor = Color.parseColor(bgColor)

        // Handle Icons (light icons for dark bg, dark icons for light bg)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !isDark
        
        // Same icon appearance through the legacy system UI flags
        @Suppress("DEPRECATION")
        var flags = window.decorView.systemUiVisibility
        flags = if (isDark) {
            // In dark mode the light-status-bar bit is cleared, which gives light icons on the
            // dark background.
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = flags
    }
}
