/*
 * Robolectric tests for EditProfileActivity: the live username check, photo picking and cropping,
 * field validation, password change, and account deletion for email and Google accounts. Each test
 * makes its own users with newUser, launches the screen, sets fields by id and presses buttons
 * through click, which idles the looper after each press. The image picker, the cropper and the
 * Google account chooser are answered by hand with receiveResult, in the order the screen starts
 * them. Results are read back from Firestore, BackendServer.uploads, the toast, ShadowDialog and
 * the next started intent.
 */
package com.zalroren.snapgym

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.widget.EditText
import backend.BackendServer
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageActivity
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.GoogleAuthProvider
import com.zalroren.snapgym.TestSupport.PASSWORD
import com.zalroren.snapgym.TestSupport.app
import com.zalroren.snapgym.TestSupport.auth
import com.zalroren.snapgym.TestSupport.db
import com.zalroren.snapgym.TestSupport.done
import com.zalroren.snapgym.TestSupport.idle
import com.zalroren.snapgym.TestSupport.idleFor
import com.zalroren.snapgym.TestSupport.launch
import com.zalroren.snapgym.TestSupport.newPost
import com.zalroren.snapgym.TestSupport.newUser
import com.zalroren.snapgym.TestSupport.nextStarted
import com.zalroren.snapgym.TestSupport.toast
import com.zalroren.snapgym.TestSupport.unique
import com.zalroren.snapgym.TestSupport.waitUntil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Base64

/** Edit profile. */
@RunWith(RobolectricTestRunner::class)
class EditProfileTest {

    private fun user(uid: String) = db.collection("users").document(uid)
    private fun field(screen: Activity, id: Int) = screen.findViewById<EditText>(id)
    /**
     * Returns the layout's error as a String, or null when none is shown.
     */
    private fun error(screen: Activity, id: Int) = screen.findViewById<TextInputLayout>(id).error?.toString()
    /**
     * Idles after the press so work queued by the click runs before the caller asserts.
     */
    private fun click(screen: Activity, id: Int) = screen.findViewById<View>(id).performClick().also { idle() }

    @Test
    fun savesNewNameAndCroppedPhotoEverywhere() {
        val taken = unique("taken")
        newUser(taken)
        val me = newUser()
        val post = newPost(me)
        val comment = db.collection("posts").document(post).collection("comments")
            .add(mapOf("uid" to me, "username" to "old", "text" to "Nice")).done()
        val screen = launch<EditProfileActivity>()
        val username = field(screen, R.id.usernameEt)
        // The username field is prefilled from the stored document, and the email field cannot be
        // edited.
        assertEquals(user(me).get().done().getString("username"), username.text.toString())
        assertFalse(field(screen, R.id.emailEt).isEnabled)

        // Live availability check once typing pauses; the field lowercases and drops spaces
        username.setText(taken)
        // 700 ms of looper time lets the check that starts after typing pauses run and report.
        idleFor(700)
        assertEquals("Username already taken!", error(screen, R.id.usernameLayout))
        val fresh = unique("fresh")
        // " " + uppercase comes back as fresh: the leading space is dropped and the letters are
        // lowercased as the text is set.
        username.setText(" " + fresh.uppercase())
        assertEquals(fresh, username.text.toString())
        idleFor(700)
        assertEquals("Username available! ✔️", screen.findViewById<TextInputLayout>(R.id.usernameLayout).helperText)

        // New photo: the host picks a file, then answers the cropper
        click(screen, R.id.changePhotoBtn)
        // Change Photo first asks for any image through ACTION_GET_CONTENT. The picked file's uri
        // is then handed to the cropper.
        val pick = nextStarted()!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)
        val picked = Uri.fromFile(File(app.cacheDir, "picked.jpg").apply { writeText("whole photo") })
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        val photo = "cropped avatar".toByteArray()
        cropWith(screen, picked, photo)

        field(screen, R.id.bioEt).setText("Squats")
        click(screen, R.id.saveBtn)
        // Saving involves an upload to BackendServer, so the test waits for the toast instead of a
        // single idle.
        waitUntil("profile saved") { toast() == "Profile Updated" }
        val saved = user(me).get().done()
        assertEquals(fresh to "Squats", saved.getString("username") to saved.getString("bio"))
        val url = saved.getString("profileImage")!!
        // The bytes stored under the saved profileImage URL are the cropped bytes, not the whole
        // picked photo.
        assertArrayEquals(photo, BackendServer.uploads[url])
        assertTrue(screen.isFinishing)
        // Posts and comments carry the new name and photo
        assertEquals(fresh, db.collection("posts").document(post).get().done().getString("username"))
        val commentDoc = comment.get().done()
        assertEquals(fresh to url, commentDoc.getString("username") to commentDoc.getString("profileImageUrl"))
    }

    // The host's side of the cropper: it answers the started CropImageActivity with its result extras
    private fun cropWith(screen: Activity, source: Uri, bytes: ByteArray) {
        // The cropper must have been started with the picked uri as its source, inside the
        // CROP_IMAGE_EXTRA_BUNDLE bundle.
        val crop = nextStarted()!!
        assertEquals(CropImageActivity::class.java.name, crop.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals(source, crop.getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE")!!.getParcelable<Uri>("CROP_IMAGE_EXTRA_SOURCE"))
        // The output file holds bytes, which is what the screen must later upload.
        val out = Uri.fromFile(File(app.cacheDir, unique("crop") + ".jpg").apply { writeBytes(bytes) })
        val result = CropImage.ActivityResult(source, out, null, floatArrayOf(), Rect(), 0, Rect(), 1)
        // The result goes back under CROP_IMAGE_EXTRA_RESULT, the extra the cropper itself returns
        // its result in.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra("CROP_IMAGE_EXTRA_RESULT", result))
        idle()
    }

    @Test
    fun fieldRulesRefuseBadInputAndAcceptTheLinkForms() {
        val taken = unique("taken")
        newUser(taken)
        val me = newUser()
        val screen = launch<EditProfileActivity>()
        // Each entry is a field id, a bad value, and the layout id paired with the error that Save
        // must show.
        val refusals = listOf(
            Triple(R.id.firstNameEt, "", R.id.firstNameLayout to "Enter your first name."),
            Triple(R.id.lastNameEt, "", R.id.lastNameLayout to "Enter your last name."),
            Triple(R.id.usernameEt, "", R.id.usernameLayout to "Enter a username."),
            Triple(R.id.usernameEt, taken, R.id.usernameLayout to "This username isn't available. Please try another."),
            Triple(R.id.instagramEt, "instagram.com/lifter", R.id.instagramLayout to "Must start with https://instagram.com/"),
            Triple(R.id.linkedinEt, "https://linkedin.co/in/x", R.id.linkedinLayout to "Must start with https://linkedin.com/"),
            Triple(R.id.twitterEt, "https://facebook.com/x", R.id.twitterLayout to "Must start with https://twitter.com/ or https://x.com/"),
            Triple(R.id.facebookEt, "http://facebook.com/x", R.id.facebookLayout to "Must start with https://facebook.com/")
        )
        // Each bad value is set alone, and the field's previous text is restored afterwards. That
        // way each later Save fails only on its own field.
        for ((id, bad, expected) in refusals) {
            val good = field(screen, id).text.toString()
            field(screen, id).setText(bad)
            click(screen, R.id.saveBtn)
            // The bad value is the assertion message, so a failure names the case.
            assertEquals(bad, expected.second, error(screen, expected.first))
            field(screen, id).setText(good)
        }
        // None of the refused saves wrote a link to the document.
        assertNull(user(me).get().done().getString("instagram"))

        val links = mapOf(
            "instagram" to "https://www.instagram.com/lifter", "linkedin" to "https://linkedin.com/in/lifter",
            "twitter" to "https://x.com/lifter", "facebook" to "https://www.facebook.com/lifter"
        )
        val ids = mapOf("instagram" to R.id.instagramEt, "linkedin" to R.id.linkedinEt, "twitter" to R.id.twitterEt, "facebook" to R.id.facebookEt)
        links.forEach { (name, link) -> field(screen, ids.getValue(name)).setText(link) }
        click(screen, R.id.saveBtn)
        assertEquals("Profile Updated", toast())
        val saved = user(me).get().done()
        links.forEach { (name, link) -> assertEquals(link, saved.getString(name)) }
    }

    @Test
    fun passwordChangeNeedsTheRuleAndTheCurrentPassword() {
        val me = newUser()
        val email = user(me).get().done().getString("email")!!
        val screen = launch<EditProfileActivity>()
        // Sets all three password fields and then presses Update Password.
        fun change(current: String, new: String, confirm: String) {
            field(screen, R.id.currentPasswordEt).setText(current)
            field(screen, R.id.newPasswordEt).setText(new)
            field(screen, R.id.confirmPasswordEt).setText(confirm)
            click(screen, R.id.updatePasswordBtn)
        }
        // The checks run in a fixed order: current password given, new password given, the
        // strength rule, the confirmation match, and only then the check against auth.
        change("", "Abcdef1!", "Abcdef1!")
        assertEquals("Enter your current password.", error(screen, R.id.currentPasswordLayout))
        change(PASSWORD, "", "")
        assertEquals("Enter a new password.", error(screen, R.id.newPasswordLayout))
        // Each value breaks one part of the rule: no uppercase, no lowercase, no symbol, only 6
        // characters, and "?", which fails where "!" passes.
        for (weak in listOf("abcdef1!", "ABCDEF1!", "Abcdefg1", "Abcd1!", "Abcdef1?")) {
            change(PASSWORD, weak, weak)
            assertEquals(weak, "Password must be 8+ characters with uppercase, number, and symbol.", error(screen, R.id.newPasswordLayout))
        }
        change(PASSWORD, "Abcdef1!", "Abcdef1@")
        assertEquals("Passwords do not match.", error(screen, R.id.confirmPasswordLayout))
        change("Wrong1!pass", "Abcdef1!", "Abcdef1!")
        // A wrong current password gets past local validation and is refused only by auth, which
        // reports it as a toast.
        assertEquals("Your current password was incorrect. Please try again.", toast())
        change(PASSWORD, "Abcdef1!", "Abcdef1!")
        assertEquals("Password Updated Successfully", toast())
        // A successful change clears the fields. After that the old password no longer signs in
        // and the new one does.
        assertEquals("", field(screen, R.id.currentPasswordEt).text.toString())
        assertTrue(auth.signInWithEmailAndPassword(email, PASSWORD).apply { idle() }.exception != null)
        auth.signInWithEmailAndPassword(email, "Abcdef1!").done()
    }

    @Test
    fun deleteAccountRemovesAllOfTheUsersDataAndMedia() {
        // The backend server must be running so the deletion can remove the seeded uploads.
        BackendServer.start()
        // Two uploads are seeded: the avatar and the post media. Their removal from
        // BackendServer.uploads is what waitUntil watches for.
        val avatar = "https://res.cloudinary.com/demo/image/upload/${unique("avatar")}.jpg"
        val media = "https://res.cloudinary.com/demo/image/upload/${unique("media")}.jpg"
        BackendServer.uploads[avatar] = byteArrayOf(1)
        BackendServer.uploads[media] = byteArrayOf(2)
        val other = newUser()
        val me = newUser(fields = mapOf("profileImage" to avatar))
        val email = user(me).get().done().getString("email")!!
        // The other user's post, liked by both users with likes 2. Deletion must leave likes at 1
        // with only the other user in likedUsers.
        val liked = newPost(other, mapOf("likes" to 2, "likedUsers" to arrayListOf(me, other)))
        val myComment = db.collection("posts").document(liked).collection("comments").add(mapOf("uid" to me)).done()
        val mine = newPost(me, mapOf("imageUrl" to media, "mediaUrls" to arrayListOf(media)))
        val theirComment = db.collection("posts").document(mine).collection("comments").add(mapOf("uid" to other)).done()
        // Follow edges in both directions, each stored under both users, so all four documents
        // must go.
        val edges = listOf(
            user(me).collection("following").document(other), user(other).collection("followers").document(me),
            user(other).collection("following").document(me), user(me).collection("followers").document(other)
        )
        edges.forEach { it.set(mapOf("timestamp" to 1L)).done() }
        // A notification the deleted user sent into the other user's inbox; deletion must remove
        // it too.
        val sent = user(other).collection("notifications").add(mapOf("senderUid" to me, "type" to "follow")).done()
        user(me).collection("notifications").add(mapOf("senderUid" to other, "type" to "follow")).done()
        val screen = launch<EditProfileActivity>()

        // The delete button opens a confirmation dialog. Its positive button opens the password
        // dialog, which is then the latest dialog.
        fun passwordDialog(): android.app.Dialog {
            click(screen, R.id.deleteAccountBtn)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveBtn).performClick()
            return ShadowDialog.getLatestDialog()
        }
        var dialog = passwordDialog()
        // An empty password is refused inside the dialog before any sign-in is tried.
        dialog.findViewById<View>(R.id.positiveBtn).performClick()
        assertEquals("Enter your current password.", dialog.findViewById<TextInputLayout>(R.id.passwordInputLayout).error?.toString())
        dialog.findViewById<EditText>(R.id.passwordEt).setText("Wrong1!pass")
        dialog.findViewById<View>(R.id.positiveBtn).performClick()
        // A wrong password reaches auth, shows a toast and leaves the document in place.
        idle()
        assertEquals("Your current password was incorrect. Please try again.", toast())
        assertTrue(user(me).get().done().exists())

        dialog = passwordDialog()
        dialog.findViewById<EditText>(R.id.passwordEt).setText(PASSWORD)
        dialog.findViewById<View>(R.id.positiveBtn).performClick()
        // Media deletion finishes last of the steps watched here, so the test waits on it before
        // reading Firestore.
        waitUntil("media deleted") { avatar !in BackendServer.uploads && media !in BackendServer.uploads }

        val likedDoc = db.collection("posts").document(liked).get().done()
        assertEquals(1L to listOf(other), likedDoc.getLong("likes") to likedDoc.get("likedUsers"))
        // The test checks that each of these is gone: both comments on the two posts, the user's
        // own post, the sent notification, the user document and the four follow edges.
        for (gone in listOf(myComment, theirComment, db.collection("posts").document(mine), sent, user(me)) + edges) {
            assertFalse(gone.id, gone.get().done().exists())
        }
        // The user's own inbox is emptied as well. The user is signed out, the account can no
        // longer sign in, and the app returns to LoginActivity.
        assertTrue(user(me).collection("notifications").get().done().isEmpty)
        assertNull(auth.currentUser)
        assertTrue(auth.signInWithEmailAndPassword(email, PASSWORD).apply { idle() }.exception != null)
        assertEquals("Account Completely Deleted", toast())
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun googleAccountIsDeletedOnlyAfterPickingItAgain() {
        // The token carries only a sub claim. Which account was picked is judged by comparing
        // subs.
        fun token(sub: String) = listOf("{\"alg\":\"none\"}", "{\"sub\":\"$sub\"}", "")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        val sub = unique("sub")
        auth.signOut()
        auth.signInWithCredential(GoogleAuthProvider.getCredential(token(sub), null)).done()
        val me = auth.currentUser!!.uid
        // A Google user has no password, so the confirmation leads to the Google account chooser
        // instead of a password dialog.
        user(me).set(mapOf("uid" to me, "username" to unique("g"))).done()
        val screen = launch<EditProfileActivity>()
        fun deleteAs(pickedSub: String) {
            click(screen, R.id.deleteAccountBtn)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveBtn).performClick()
            val chooser = nextStarted()!!
            assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", chooser.action)
            // The chooser's answer is an idToken extra for the account picked.
            shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, Intent().putExtra("idToken", token(pickedSub)))
            idle()
        }
        // Another Google account is picked: nothing is removed
        deleteAs(unique("other"))
        assertTrue(user(me).get().done().exists())
        assertEquals(me, auth.currentUser?.uid)
        // Picking the same sub again deletes the document and signs the user out.
        deleteAs(sub)
        assertFalse(user(me).get().done().exists())
        assertNull(auth.currentUser)
    }
}
