/*
 * Drives LegalActivity through its LEGAL_TYPE extra and through the feature-request dialog. The
 * first test walks a table of screens, checking the title, the start of the content, that the
 * request button shows only for FEATURES, and that close finishes the screen. The second test
 * opens the request dialog several times. After each send it checks the toast, whether the dialog
 * is still showing, and the signed-in user's documents in feature_requests.
 */
package com.zalroren.snapgym

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zalroren.snapgym.TestSupport.db
import com.zalroren.snapgym.TestSupport.done
import com.zalroren.snapgym.TestSupport.idle
import com.zalroren.snapgym.TestSupport.launch
import com.zalroren.snapgym.TestSupport.newUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The legal screens and the feature request. */
@RunWith(RobolectricTestRunner::class)
class LegalTest {

    /**
     * A null type leaves the extra off, and the table below expects that to give the About screen.
     */
    private fun open(type: String?) =
        launch<LegalActivity>(Intent(TestSupport.app, LegalActivity::class.java).apply { if (type != null) putExtra("LEGAL_TYPE", type) })

    private fun text(legal: LegalActivity, id: Int) = legal.findViewById<TextView>(id).text.toString()

    @Test
    fun showsEachTextAndCloses() {
        // Each triple is the extra value, the expected title and a prefix the content must start
        // with; only the prefix is compared, so anything after it, such as the effective date's
        // value, is not checked.
        val screens = listOf(
            Triple(null, "About SnapGym", "Welcome to SnapGym!"),
            Triple("TERMS", "Terms & Conditions", "Terms & Conditions\n\nEffective Date: "),
            Triple("PRIVACY", "Privacy Policy", "Privacy Policy\n\nEffective Date: "),
            Triple("FEATURES", "Upcoming Features", "🚀 GEAR UP FOR THE FUTURE OF SNAPGYM! 🚀")
        )
        for ((type, title, start) in screens) {
            val legal = open(type)
            assertEquals(title, text(legal, R.id.tvLegalTitle))
            assertTrue(text(legal, R.id.tvLegalContent).startsWith(start))
            val request = legal.findViewById<View>(R.id.btnRequestFeatureInside).visibility
            assertEquals(if (type == "FEATURES") View.VISIBLE else View.GONE, request)
            legal.findViewById<View>(R.id.btnCloseLegal).performClick()
            assertTrue(legal.isFinishing)
        }
    }

    @Test
    fun featureRequestIsSavedAndEmptyOneRefused() {
        val me = newUser()
        val legal = open("FEATURES")
        // A local function rather than a value, so each call queries the store again and sees
        // writes made by earlier clicks.
        fun requests() = db.collection("feature_requests").whereEqualTo("userId", me).get().done().documents
        // Every call clicks the request button again and returns the newest dialog, so a dialog
        // closed by Cancel is replaced by a fresh one.
        fun dialog(): Dialog {
            legal.findViewById<View>(R.id.btnRequestFeatureInside).performClick()
            return ShadowDialog.getLatestDialog()
        }

        var dialog = dialog()
        dialog.findViewById<View>(R.id.btnCancelFeature).performClick()
        assertFalse(dialog.isShowing)

        dialog = dialog()
        val field = dialog.findViewById<EditText>(R.id.etFeatureRequest)
        val send = dialog.findViewById<View>(R.id.btnSendFeature)
        // Spaces alone count as empty: the toast asks for a description, the dialog stays open and
        // nothing is stored.
        field.setText("   ")
        send.performClick()
        idle()
        assertEquals("Please describe your feature first.", TestSupport.toast())
        assertTrue(dialog.isShowing)
        assertTrue(requests().isEmpty())

        // Surrounding spaces must be trimmed before saving, and the saved email must equal the
        // email field of the user's own document.
        field.setText("  Rest timer between sets ")
        send.performClick()
        idle()
        assertEquals("Thank you! Your feature request has been submitted.", TestSupport.toast())
        assertFalse(dialog.isShowing)
        val saved = requests().single()
        assertEquals("Rest timer between sets", saved.getString("request"))
        assertEquals(db.collection("users").document(me).get().done().getString("email"), saved.getString("email"))
        assertTrue(saved.get("timestamp") != null)
    }
}
