/*
 * Styles and wires the four-tab bottom bar used by the app's screens. setupBottomNav greys every
 * tab, colours the tab at currentIndex purple, then sets click listeners. Each listener either
 * acts inside FeedActivity (scroll, refresh, focus search) or starts FeedActivity with CLEAR_TOP
 * and SINGLE_TOP. The listeners capture currentIndex, so the in-place branches call setupBottomNav
 * again to move the highlight and rebind the listeners with the new index.
 */
package com.zalroren.snapgym.utils

import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalroren.snapgym.FeedActivity
import com.zalroren.snapgym.R
import com.zalroren.snapgym.UploadActivity

object BottomNavHelper {

    fun setupBottomNav(activity: AppCompatActivity, currentIndex: Int) {
        // A layout that lacks any of the four tab containers gets no styling and no listeners at
        // all.
        val navHomeLayout = activity.findViewById<LinearLayout>(R.id.navHomeLayout) ?: return
        val navSearchLayout = activity.findViewById<LinearLayout>(R.id.navSearchLayout) ?: return
        val navPostLayout = activity.findViewById<LinearLayout>(R.id.navPostLayout) ?: return
        val navBadgesLayout = activity.findViewById<LinearLayout>(R.id.navBadgesLayout) ?: return

        // Find views
        val navHomeIcon = activity.findViewById<ImageView>(R.id.navHomeIcon)
        val navHomeText = activity.findViewById<TextView>(R.id.navHomeText)
        val navSearchIcon = activity.findViewById<ImageView>(R.id.navSearchIcon)
        val navSearchText = activity.findViewById<TextView>(R.id.navSearchText)
        val addPostBtn = activity.findViewById<ImageView>(R.id.addPostBtn)
        val navPostText = activity.findViewById<TextView>(R.id.navPostText)
        val navBadgesIcon = activity.findViewById<ImageView>(R.id.navBadgesIcon)
        val navBadgesText = activity.findViewById<TextView>(R.id.navBadgesText)

        val purpleColor = Color.parseColor("#5C00F2")
        val greyColor = ContextCompat.getColor(activity, R.color.text_secondary)

        // Reset states
        navHomeIcon.setColorFilter(greyColor)
        // Every tab is greyed before one is highlighted because setupBottomNav runs again on a bar
        // that is already styled, and the old highlight would otherwise stay.
        navHomeText.setTextColor(greyColor)
        navSearchIcon.setColorFilter(greyColor)
        navSearchText.setTextColor(greyColor)
        addPostBtn.setColorFilter(Color.parseColor("#FFFFFF")) // keep white/normal
        navPostText.setTextColor(greyColor)
        navBadgesIcon.setColorFilter(greyColor)
        navBadgesText.setTextColor(greyColor)

        // Set active state
        when (currentIndex) {
            // An index outside 0..3 leaves every tab grey.
            0 -> { // Home
                navHomeIcon.setColorFilter(purpleColor)
                navHomeText.setTextColor(purpleColor)
            }
            1 -> { // Search
                navSearchIcon.setColorFilter(purpleColor)
                navSearchText.setTextColor(purpleColor)
            }
            2 -> { // Post (Upload)
                // Only the text is highlighted
                navPostText.setTextColor(purpleColor)

            }
            3 -> { // Badges
                navBadgesIcon.setColorFilter(purpleColor)
                navBadgesText.setTextColor(purpleColor)
            }
        }

        // Set Listeners
        navHomeLayout.setOnClickListener {
            // Tapping Home while on home -> scroll top & refresh. If on another page -> go to FeedActivity
            if (currentIndex != 0) {
                // From another tab inside FeedActivity, Home stays on the same screen: it scrolls
                // to the top and repaints with index 0, which also rebinds the listeners so the
                // next tap takes the refresh branch.
                if (activity is FeedActivity) {
                    activity.scrollToTop()
                    setupBottomNav(activity, 0)
                } else {
                    // CLEAR_TOP with SINGLE_TOP reuses a FeedActivity already lower in the task
                    // and finishes the activities above it, rather than stacking a new copy.
                    val intent = Intent(activity, FeedActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    activity.startActivity(intent)
                }
            } else if (activity is FeedActivity) {
                activity.scrollToTop()
                activity.refreshFeed()
            }
        }

        navSearchLayout.setOnClickListener {
            if (currentIndex != 1) {
                // Inside FeedActivity, search is focused in place and the bar repaints with index
                // 1.
                if (activity is FeedActivity) {
                    activity.focusSearch()
                    setupBottomNav(activity, 1)
                } else {
                    val intent = Intent(activity, FeedActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // From other screens, the "openSearch" extra carries the search request to
                    // FeedActivity.
                    intent.putExtra("openSearch", true)
                    activity.startActivity(intent)
                }
            } else if (activity is FeedActivity) {
                activity.focusSearch()
            }
        }

        // Post does not change the highlight and always opens UploadActivity on top of the current
        // screen.
        navPostLayout.setOnClickListener {
            activity.startActivity(Intent(activity, UploadActivity::class.java))
        }

        navBadgesLayout.setOnClickListener {
            // Badges has no screen: it only moves the highlight to index 3 and shows a toast, and
            // the current activity stays.
            setupBottomNav(activity, 3)
            Toast.makeText(activity, "Badges & Streaks coming soon!", Toast.LENGTH_SHORT).show()
        }
    }
}
