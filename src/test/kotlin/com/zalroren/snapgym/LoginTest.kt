/*
 * Exercises LoginActivity against the test store and auth. The login helper signs out, launches
 * the screen, fills both fields, clicks log in and idles; the tests then read the started intent,
 * the current user, the field errors or the toast. Google sign-in is played by catching the
 * GOOGLE_SIGN_IN intent the button starts and returning a result that carries a hand-built id
 * token. A Google account whose user document has no username goes to CompleteProfileActivity, and
 * the same account goes to FeedActivity once such a document exists.
 */
package com.zalroren.snapgym

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import com.zalroren.snapgym.TestSupport.PASSWORD
import com.zalroren.snapgym.TestSupport.auth
import com.zalroren.snapgym.TestSupport.db
import com.zalroren.snapgym.TestSupport.done
import com.zalroren.snapgym.TestSupport.idle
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
import org.robolectric.shadows.ShadowDialog
import java.util.Base64

/** Log in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Signing out first stops a session left by newUser or an earlier login from deciding where
     * the screen goes.
     */
    private fun login(input: String, password: String): LoginActivity {
        auth.signOut()
        val screen = launch<LoginActivity>()
        screen.findViewById<EditText>(R.id.emailEt).setText(input)
        screen.findViewById<EditText>(R.id.passwordEt).setText(password)
        screen.findViewById<View>(R.id.loginBtn).performClick()
        idle()
        return screen
    }

    /**
     * Null when the layout has no error set, so a missing error fails the equality check.
     */
    private fun error(screen: Activity, id: Int) = screen.findViewById<TextInputLayout>(id).error?.toString()

    /** The account chooser's answer: an unsigned id token naming the Google account. */
    private fun chooser(screen: LoginActivity): Intent {
        // The !! fails the test if the button started nothing, and the action check ties the
        // caught intent to the Google sign-in request.
        screen.findViewById<View>(R.id.googleBtn).performClick()
        return nextStarted()!!.also { assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", it.action) }
    }

    private fun chooseGoogleAccount(screen: LoginActivity, sub: String, email: String, name: String) {
        val chooser = chooser(screen)
        // URL-safe Base64 without padding, the encoding JWT segments use.
        fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        // Header, payload and an empty signature are joined by dots; the header names no
        // algorithm, and the payload carries the sub, email and name passed in.
        val token = part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." +
            part(JSONObject().put("sub", sub).put("email", email).put("name", name).toString()) + "."
        val account = Intent().putExtra("idToken", token).putExtra("email", email).putExtra("displayName", name)
        // Hands the result to the screen as if the chooser had returned OK with these account
        // extras.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, account)
        idle()
    }

    @Test
    fun logsInByUsernameOrEmail() {
        val username = unique("lifter")
        val uid = newUser(username)

        // A username is looked up in lowercase
        val byName = login(username.uppercase(), PASSWORD)
        assertEquals(FeedActivity::class.java.name, nextStarted()?.component?.className)
        assertEquals(uid, auth.currentUser?.uid)
        assertTrue(byName.isFinishing)

        // The same account is reached by the email form, which the test expects newUser to have
        // registered as the username at mail.example.
        login("$username@mail.example", PASSWORD)
        assertEquals(FeedActivity::class.java.name, nextStarted()?.component?.className)
        assertEquals(uid, auth.currentUser?.uid)

        // The sign-up link
        launch<LoginActivity>().findViewById<View>(R.id.gotoSignup).performClick()
        assertEquals(SignupActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun refusesEmptyWrongOrUnknownInput() {
        val username = unique("lifter")
        newUser(username)

        // Spaces alone count as an empty username or email; an empty password gets its own field
        // error.
        assertEquals("Enter username or email", error(login("  ", PASSWORD), R.id.emailLayout))
        assertEquals("Enter password", error(login(username, ""), R.id.passwordLayout))

        // A wrong password gives a failure toast and leaves the login button enabled for another
        // try.
        val wrong = login("$username@mail.example", "Wrong0ne!")
        assertTrue(toast()!!.startsWith("Login failed: "))
        assertTrue(wrong.findViewById<View>(R.id.loginBtn).isEnabled)

        // An unknown username is refused with its own message, and nobody ends up signed in and no
        // screen starts.
        login(unique("ghost"), PASSWORD)
        assertEquals("No account found with this username", toast())
        assertNull(nextStarted())
        assertNull(auth.currentUser)
    }

    @Test
    fun forgotPasswordSendsResetLink() {
        // The address is built from a freshly created user, so the last send targets an existing
        // account.
        val email = "${unique("lifter").also { newUser(it) }}@mail.example"
        auth.signOut()
        val screen = launch<LoginActivity>()
        screen.findViewById<View>(R.id.forgotPasswordTv).performClick()
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val input = dialog.findViewById<EditText>(R.id.forgotEmailInput)!!
        val send = dialog.findViewById<View>(R.id.sendLinkBtn)!!

        // An empty field sets an error on the input itself; no toast is checked here.
        send.performClick()
        assertEquals("Enter your email", input.error?.toString())

        // An unregistered address gives a failure toast and the sheet stays open.
        input.setText("nobody_${unique("x")}@mail.example")
        send.performClick()
        idle()
        assertTrue(toast()!!.startsWith("Failed to send reset link: "))
        assertTrue(dialog.isShowing)

        input.setText(email)
        send.performClick()
        idle()
        assertEquals("Reset link sent to $email", toast())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun googleSignInOpensProfileSetupThenFeed() {
        auth.signOut()
        val cancelled = launch<LoginActivity>()
        // A cancelled chooser result gives a failure toast and starts no screen.
        shadowOf(cancelled).receiveResult(chooser(cancelled), Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(toast()!!.startsWith("Google sign in failed: "))
        assertNull(nextStarted())

        val sub = unique("g")
        val email = "$sub@gmail.example"
        // The first sign-in with this account opens profile setup, and the name and email extras
        // come from the account chosen.
        chooseGoogleAccount(launch(), sub, email, "Ann Lee")
        val setup = nextStarted()!!
        assertEquals(CompleteProfileActivity::class.java.name, setup.component?.className)
        assertEquals("Ann Lee", setup.getStringExtra("name"))
        assertEquals(email, setup.getStringExtra("email"))
        val uid = auth.currentUser!!.uid

        // Once the profile has a username, the same Google account goes to the feed
        db.collection("users").document(uid).set(mapOf("uid" to uid, "username" to sub.lowercase(), "email" to email)).done()
        auth.signOut()
        chooseGoogleAccount(launch(), sub, email, "Ann Lee")
        assertEquals(FeedActivity::class.java.name, nextStarted()?.component?.className)
        assertEquals(uid, auth.currentUser?.uid)
    }
}
