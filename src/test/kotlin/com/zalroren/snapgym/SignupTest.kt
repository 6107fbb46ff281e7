/*
 * Walks SignupActivity through sign-up with an e-mailed six-digit code, using the in-process
 * BackendServer, which records each mail it sends with its code. Every test first calls open,
 * which starts the server, signs out and launches the screen into the shared screen field. fill
 * types the form and lets each debounced availability check fire, and signUp taps the button.
 * enterCode waits for the code dialog and submits a chosen code. Tests check the TextInputLayout
 * errors, whether any mail went out, and the resulting account and users document.
 */
package com.zalroren.snapgym

import android.os.Looper
import android.view.View
import android.widget.EditText
import backend.BackendServer
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import com.zalroren.snapgym.TestSupport.PASSWORD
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
import com.zalroren.snapgym.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sign up with an e-mailed code. */
@RunWith(RobolectricTestRunner::class)
class SignupTest {

    /**
     * Set only by open; every helper below reads it, so each test must call open first.
     */
    private lateinit var screen: SignupActivity

    private fun open() {
        BackendServer.start()
        // Signed out before launch, so the screen starts with no current user and a successful
        // sign-up is what sets one.
        auth.signOut()
        screen = launch()
    }

    private fun type(id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    private fun text(id: Int) = screen.findViewById<EditText>(id).text.toString()

    private fun error(id: Int) = screen.findViewById<TextInputLayout>(id).error?.toString()

    // Each live check waits out its debounce (600 ms username, 800 ms e-mail)
    private fun fill(username: String, email: String, password: String = PASSWORD) {
        type(R.id.firstName, "Dana")
        type(R.id.lastName, "Stone")
        type(R.id.username, username)
        // Advancing the looper by the debounce lets the username check fire before the next field
        // is typed.
        idleFor(600)
        type(R.id.email, email)
        idleFor(800)
        type(R.id.password, password)
    }

    private fun signUp() {
        screen.findViewById<View>(R.id.signupBtn).performClick()
        idle()
    }

    /** Waits for the code e-mail and the dialog, then types the code. */
    private fun enterCode(email: String, code: (String) -> String): BottomSheetDialog {
        waitUntil("the code dialog") { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.isShowing == true }
        // single fails if no mail or more than one mail went to this address, so a duplicate send
        // would be caught.
        val sent = BackendServer.mails.single { it.email == email }.code
        assertTrue(sent.matches(Regex("\\d{6}")))
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // The code function maps the sent code to what is typed: the identity for the right code,
        // or an altered one to test rejection.
        dialog.findViewById<EditText>(R.id.verifyCodeInput)!!.setText(code(sent))
        dialog.findViewById<View>(R.id.verifyBtn)!!.performClick()
        idle()
        return dialog
    }

    /**
     * An empty result means no profile was written for that address.
     */
    private fun profileWithEmail(email: String) = db.collection("users").whereEqualTo("email", email).get().done()

    @Test
    fun signsUpWithEmailedCode() {
        open()
        val username = unique("dana")
        val email = "$username@mail.example"
        fill(username, email)
        assertEquals("Username available! ✔️", screen.findViewById<TextInputLayout>(R.id.usernameLayout).helperText)
        signUp()

        // A correct code closes the dialog, creates the account and the users document, and starts
        // the feed.
        assertFalse(enterCode(email) { it }.isShowing)
        assertEquals("Signup Successful!", toast())
        val user = auth.currentUser!!
        assertEquals(email, user.email)
        val profile = db.collection("users").document(user.uid).get().done()
        assertEquals(username, profile.getString("username"))
        assertEquals("Dana", profile.getString("firstName"))
        assertEquals("Stone", profile.getString("lastName"))
        assertEquals(email, profile.getString("email"))
        assertTrue(profile.getString("fcmToken")!!.isNotEmpty())
        assertEquals(FeedActivity::class.java.name, nextStarted()?.component?.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun usernameRules() {
        val taken = unique("taken")
        newUser(taken)
        open()

        // The filter lowercases and drops spaces and other characters as they are typed
        type(R.id.username, "Ab C!")
        // "Ab C!" becomes "abc": the capital A is lowercased, and the space and "!" are dropped.
        assertEquals("abc", text(R.id.username))

        val email = "${unique("dana")}@mail.example"
        fill(taken, email)
        assertEquals("Username already taken!", error(R.id.usernameLayout))
        signUp()
        // Pressing sign up with a taken name gives a different error from the one shown by the
        // live check.
        assertEquals("Choose an available username", error(R.id.usernameLayout))

        // A lowercase letter outside a-z passes the filter but not the pattern, and the check
        // still pending for the valid name typed just before it does not make it available
        type(R.id.username, unique("jose"))
        type(R.id.username, "josé")
        idleFor(600)
        assertEquals("Only lowercase letters, numbers, periods, and underscores allowed.", error(R.id.usernameLayout))
        signUp()
        assertEquals("Choose an available username", error(R.id.usernameLayout))

        // The reply for a free name arrives after the field was changed back to the taken one
        type(R.id.username, unique("dana"))
        // 599 ms is one short of the 600 ms debounce. runOneTask then runs the next queued task,
        // the pending check for the free name, just before the field is set back to the taken
        // name.
        idleFor(599)
        shadowOf(Looper.getMainLooper()).runOneTask()
        type(R.id.username, taken)
        signUp()
        assertEquals("Choose an available username", error(R.id.usernameLayout))
        // None of the refused attempts sent a code mail.
        assertTrue(BackendServer.mails.none { it.email == email })
    }

    @Test
    fun refusesTakenEmailWeakPasswordAndWrongCode() {
        val other = unique("other")
        newUser(other)
        open()
        val username = unique("dana")
        val email = "$username@mail.example"

        // A malformed address is rejected by format before any availability check.
        fill(username, "not-an-email")
        assertEquals("Please enter a valid email address.", error(R.id.emailLayout))

        fill(username, "$other@mail.example")
        assertEquals("Another account is using this email.", error(R.id.emailLayout))
        signUp()
        // Pressing sign up while the e-mail is taken shows its own error and sends no code.
        assertEquals("Provide a valid or unique email", error(R.id.emailLayout))
        assertTrue(BackendServer.mails.none { it.email == "$other@mail.example" })

        // Password: 8+ characters with a lowercase and an uppercase letter, a digit and a symbol
        fill(username, email, "Passw0rdd")
        signUp()
        assertEquals("Password must be 8+ characters with uppercase, number, and symbol.", error(R.id.passwordLayout))
        assertTrue(BackendServer.mails.none { it.email == email })

        type(R.id.password, PASSWORD)
        signUp()
        // Types the sent code plus one, wrapped modulo 1,000,000 and padded back to six digits, so
        // it is always a different six-digit code. For example, 999999 becomes 000000.
        val dialog = enterCode(email) { String.format("%06d", (it.toInt() + 1) % 1_000_000) }
        assertEquals("Incorrect verification code. Please try again.", toast())
        // A wrong code keeps the dialog open, creates no account or users document, and starts no
        // activity.
        assertTrue(dialog.isShowing)
        assertNull(auth.currentUser)
        assertTrue(profileWithEmail(email).isEmpty)
        assertNull(nextStarted())
    }
}
