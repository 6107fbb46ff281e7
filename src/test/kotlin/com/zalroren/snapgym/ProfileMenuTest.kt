/*
 * Exercises the bottom-sheet menu opened from the feed's avatar button. Each test creates a
 * signed-in user, launches FeedActivity, opens the sheet with openMenu and taps an item with pick.
 * The outcome is read from the next started intent, the latest toast or dialog, the global night
 * mode, or the resulting locale. pick also asserts that the sheet has closed, so every item is
 * held to that rule. The language test saves the JVM default locale and restores it in finally,
 * because the language it picks may leave it changed for later tests.
 */
package com.zalroren.snapgym

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalroren.snapgym.TestSupport.auth
import com.zalroren.snapgym.TestSupport.db
import com.zalroren.snapgym.TestSupport.done
import com.zalroren.snapgym.TestSupport.idle
import com.zalroren.snapgym.TestSupport.launch
import com.zalroren.snapgym.TestSupport.newUser
import com.zalroren.snapgym.TestSupport.nextStarted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** The profile menu from the feed's top-bar avatar. */
@RunWith(RobolectricTestRunner::class)
class ProfileMenuTest {

    /**
     * The click shows the sheet only once the main looper is drained by idle. The latest dialog is
     * then taken, and the cast fails if some other dialog was opened last.
     */
    private fun openMenu(feed: FeedActivity): BottomSheetDialog {
        feed.findViewById<View>(R.id.topProfilePicBtn).performClick()
        idle()
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    // Taps a menu item; each closes the sheet
    private fun pick(feed: FeedActivity, id: Int) {
        val sheet = openMenu(feed)
        sheet.findViewById<View>(id)!!.performClick()
        idle()
        assertFalse(sheet.isShowing)
    }

    @Suppress("UNCHECKED_CAST")
    private fun row(list: RecyclerView, i: Int): View {
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView
    }

    /**
     * Reads every language name currently in the adapter, so it reflects the filtered list after a
     * search.
     */
    private fun names(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.tvLanguageName).text.toString() }

    @Test
    fun menuOpensScreensAndToasts() {
        newUser()
        val feed = launch<FeedActivity>()
        pick(feed, R.id.menuMyProfile)
        val profile = nextStarted()!!
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        // The own-profile item starts ProfileActivity with no "uid" extra. ProfileTest launches
        // the same screen that way to show the signed-in user's own profile.
        assertNull(profile.getStringExtra("uid"))

        // All four of these items open the same LegalActivity and differ only in the LEGAL_TYPE
        // extra; the loop checks each pair.
        val legal = mapOf(R.id.menuAbout to "ABOUT", R.id.menuTerms to "TERMS", R.id.menuPrivacy to "PRIVACY", R.id.menuFeatureRequest to "FEATURES")
        for ((id, type) in legal) {
            pick(feed, id)
            val intent = nextStarted()!!
            assertEquals(LegalActivity::class.java.name, intent.component!!.className)
            assertEquals(type, intent.getStringExtra("LEGAL_TYPE"))
        }
        pick(feed, R.id.menuRateApp)
        assertEquals("Rating coming soon on PlayStore!", TestSupport.toast())
        pick(feed, R.id.menuShareApp)
        assertEquals("App link sharing coming soon!", TestSupport.toast())
    }

    @Test
    fun logoutClearsTokenAndSignsOut() {
        val me = newUser()
        val feed = launch<FeedActivity>()
        // Reads the stored token afresh on each call, so it sees whatever logout wrote.
        fun token() = db.collection("users").document(me).get().done().getString("fcmToken")
        // A non-empty token at the start makes the cleared value asserted after logout a real
        // change.
        assertNotEquals("", token())

        pick(feed, R.id.menuLogout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(me, auth.currentUser?.uid)

        pick(feed, R.id.menuLogout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("", token())
        assertNull(auth.currentUser)
        val login = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(feed.isFinishing)
    }

    @Test
    fun darkModeIsSavedAndApplied() {
        newUser()
        // The mode item toggles the process-wide default night mode, so the second tap below flips
        // it back.
        pick(launch<FeedActivity>(), R.id.menuMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // A screen opened afterwards is dark and the switch shows it
        val feed = launch<FeedActivity>()
        // Only a feed launched after the toggle is checked, and its status bar colour shows the
        // dark theme took effect.
        assertEquals(Color.parseColor("#121212"), feed.window.statusBarColor)
        assertTrue(openMenu(feed).findViewById<SwitchCompat>(R.id.modeSwitch)!!.isChecked)

        pick(feed, R.id.menuMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Color.parseColor("#FAFAFA"), launch<FeedActivity>().window.statusBarColor)
    }

    @Test
    fun languageListSearchesAndAppliesAtOnce() {
        val locale = Locale.getDefault()
        try {
            newUser()
            val feed = launch<FeedActivity>()
            pick(feed, R.id.menuLanguage)
            var sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
            val list = sheet.findViewById<RecyclerView>(R.id.languagesRecyclerView)!!
            // With an empty search the list holds 11 languages, and the row marked as in use is at
            // position 0.
            assertEquals(11, list.adapter!!.itemCount)
            // The language in use is marked
            assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.ivCheck).visibility)
            assertEquals(View.GONE, row(list, 1).findViewById<View>(R.id.ivCheck).visibility)

            // Picking the language in use only closes the sheet
            row(list, 0).performClick()
            idle()
            assertFalse(sheet.isShowing)
            assertFalse(feed.isFinishing)

            pick(feed, R.id.menuLanguage)
            sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
            val search = sheet.findViewById<EditText>(R.id.etSearchLanguage)!!
            val languages = sheet.findViewById<RecyclerView>(R.id.languagesRecyclerView)!!
            // The first query matches on the native name. The second shows that input is trimmed
            // and matched case-insensitively against the English name.
            search.setText("日本")
            assertEquals(listOf("Japanese / 日本語"), names(languages))
            search.setText(" SPAN ")
            assertEquals(listOf("Spanish / Español"), names(languages))
            row(languages, 0).performClick()
            idle()

            // The feed restarts at once in Spanish
            assertTrue(feed.isFinishing)
            val restart = nextStarted()!!
            assertEquals(FeedActivity::class.java.name, restart.component!!.className)
            // Launching the restart intent checks that the choice reaches the new activity's
            // resource configuration, not just the intent.
            assertEquals("es", launch<FeedActivity>(restart).resources.configuration.locales[0].language)
        } finally {
            Locale.setDefault(locale)
        }
    }
}
