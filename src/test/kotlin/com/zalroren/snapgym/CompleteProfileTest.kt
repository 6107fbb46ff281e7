/*
 * Robolectric tests for CompleteProfileActivity after a first Google sign-in. open() signs a fresh
 * Google account into auth with a hand-built unsigned ID token, then launches the screen with the
 * name and email extras. The tests then drive the username and name fields and the Continue
 * button. Results are read from the helper and error texts on the TextInputLayouts, the toast, the
 * users document under the signed-in uid, and the next started activity. typeUsername waits after
 * each edit so the availability check can settle before anything reads the layout.
 */
package com.zalroren.snapgym

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.GoogleAuthProvider
import com.zalroren.snapgym.TestSupport.auth
import com.zalroren.snapgym.TestSupport.db
import com.zalroren.snapgym.TestSupport.done
import com.zalroren.snapgym.TestSupport.idle
import com.zalroren.snapgym.TestSupport.idleFor
import com.zalroren.snapgym.TestSupport.launch
import com.zalroren.snapgym.TestSupport.newUser
import com.zalroren.snapgym.TestSupport.nextStarted
import com.zalroren.snapgym.TestSupport.toast
import com.zalroren.snapgym.TestSupport.unique
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/** A new Google user completes the profile. */
@RunWith(RobolectricTestRunner::class)
class CompleteProfileTest {

    /**
     * Set by open(), so every test must call open() before any helper that touches the screen or
     * the email.
     */
    private lateinit var screen: CompleteProfileActivity
    private lateinit var email: String

    /** Signs in a new Google account and opens the screen as LoginActivity does. */
    private fun open(name: String) {
        // A unique sub makes each call sign in as a new Google account. The email is built from
        // that sub.
        val sub = unique("g")
        email = "$sub@gmail.example"
        // Each token part is base64url without padding. The parts are a header with alg none, the
        // claims with sub, email and name, and an empty signature. That empty signature is why the
        // token ends in a bare dot.
        fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val token = part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." +
            part(JSONObject().put("sub", sub).put("email", email).put("name", name).toString()) + "."
        // Signing out first stops a user left signed in by an earlier test from staying current.
        auth.signOut()
        auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).done()
        // The screen fills its fields from these extras. For example, "Ann Marie Lee" becomes
        // first name Ann and last name Marie Lee.
        screen = launch(Intent(TestSupport.app, CompleteProfileActivity::class.java).putExtra("name", name).putExtra("email", email))
    }

    private fun field(id: Int) = screen.findViewById<EditText>(id)

    private fun layout(id: Int) = screen.findViewById<TextInputLayout>(id)

    private fun typeUsername(text: String) {
        field(R.id.username).setText(text)
        // Advances the looper 500 ms so the check started by typing can run and write its helper
        // or error text.
        idleFor(500)
    }

    private fun tapContinue() {
        screen.findViewById<View>(R.id.continueBtn).performClick()
        idle()
    }

    /**
     * The !! relies on open() having signed a user in. The document's absence shows that nothing
     * was saved.
     */
    private fun profile() = db.collection("users").document(auth.currentUser!!.uid).get().done()

    @Test
    fun savesProfileAndOpensFeed() {
        open("Ann Marie Lee")
        // The name is split at the first space, and the last name keeps the spaces after it.
        assertEquals("Ann", field(R.id.firstName).text.toString())
        assertEquals("Marie Lee", field(R.id.lastName).text.toString())

        val username = unique("Ann.Lee")
        typeUsername(username)
        assertEquals("Username available! ✔️", layout(R.id.usernameLayout).helperText)
        tapContinue()

        assertEquals("Profile Completed!", toast())
        val saved = profile()
        // The filter lowercases as text is typed, so the mixed-case name built by unique is stored
        // lowercased.
        assertEquals(username.lowercase(), saved.getString("username"))
        assertEquals("Ann", saved.getString("firstName"))
        assertEquals("Marie Lee", saved.getString("lastName"))
        assertEquals(email, saved.getString("email"))
        assertEquals(auth.currentUser!!.uid, saved.getString("uid"))
        assertTrue(saved.getString("fcmToken")!!.isNotEmpty())
        // A new profile starts with a streak of 0 and an FCM token that is not empty.
        assertEquals(0L, saved.getLong("currentStreak"))
        assertEquals(FeedActivity::class.java.name, nextStarted()?.component?.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun usernameRulesAndRefusals() {
        val taken = unique("taken")
        newUser(taken)
        open("Ann")
        // A one-word name leaves the last name empty.
        assertEquals("", field(R.id.lastName).text.toString())

        // The filter lowercases and drops spaces and other characters as they are typed
        typeUsername("Ab C!")
        // "Ab C!" becomes "abc": A is lowercased, and the space and the "!" are dropped.
        assertEquals("abc", field(R.id.username).text.toString())

        // A lowercase letter outside a-z passes the filter but not the pattern, and the check
        // still pending for the valid name typed just before it does not make it available
        field(R.id.username).setText(unique("jose"))
        typeUsername("josé")
        assertEquals("Only lowercase letters, numbers, periods (.), and underscores (_) allowed.", layout(R.id.usernameLayout).error)
        tapContinue()
        // Continue replaces the pattern error with the general refusal and does not save.
        assertEquals("Please choose a valid & available username", layout(R.id.usernameLayout).error)

        typeUsername(taken)
        assertEquals("Username already taken!", layout(R.id.usernameLayout).error)
        tapContinue()
        assertEquals("Please choose a valid & available username", layout(R.id.usernameLayout).error)

        typeUsername(unique("ann"))
        // The username is valid here, so only the blank first name stops the save.
        field(R.id.firstName).setText("")
        tapContinue()
        assertEquals("Enter First Name", layout(R.id.firstNameLayout).error)

        // None of the refusals above wrote a profile or opened another screen.
        assertFalse(profile().exists())
        assertNull(nextStarted())
    }

    @Test
    fun lateReplyForAnEarlierNameIsDropped() {
        val taken = unique("taken")
        newUser(taken)
        open("Ann")

        // The lookup for a free name starts; the name is changed to a taken one before its reply
        // arrives, and Continue is tapped before the new lookup runs
        field(R.id.username).setText(unique("ann"))
        // The clock stops 1 ms short of the 500 ms wait that typeUsername uses, and then a single
        // queued main-looper task is run.
        idleFor(499)
        shadowOf(Looper.getMainLooper()).runOneTask()
        field(R.id.username).setText(taken)
        tapContinue()
        assertEquals("Please choose a valid & available username", layout(R.id.usernameLayout).error)
        assertFalse(profile().exists())
    }
}
