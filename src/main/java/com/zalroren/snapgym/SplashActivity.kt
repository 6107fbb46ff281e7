/*
 * Decides where the app opens and keeps the system splash screen up until that choice is made. For
 * a signed-in user, notification extras come first: like, reply, mention and comment open the
 * post, and profile_view opens the sender's profile. Otherwise a signed-in user's users document
 * is read: a non-empty username leads to the feed, and anything else signs out and goes to login.
 * Signed-out users go straight to login, and every route finishes this activity.
 */
package com.zalroren.snapgym

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class SplashActivity : BaseActivity() {

    /**
     * Polled by the splash screen's keep condition; the default routes set it false just before
     * finishing.
     */
    private var isRouting = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the splash screen visible until routing is decided
        val splashScreen = installSplashScreen()
        // installSplashScreen is called before super.onCreate, as the splash screen library
        // requires.
        splashScreen.setKeepOnScreenCondition { isRouting }

        super.onCreate(savedInstanceState)

        val currentUser = FirebaseAuth.getInstance().currentUser

        // Handle Notification Navigation
        val type = intent.getStringExtra("type") ?: intent.extras?.getString("type")
        val postId = intent.getStringExtra("postId") ?: intent.extras?.getString("postId")
        val senderUid = intent.getStringExtra("senderUid") ?: intent.extras?.getString("senderUid")

        // Unknown types, or a matched type with a null or empty id, fall through to default
        // routing; for example "like" without postId ends in the username check.
        if (currentUser != null && type != null) {
            when (type) {
                "like", "reply", "mention", "comment" -> {
                    if (postId != null && postId.isNotEmpty()) {
                        val intent = Intent(this, PostDetailActivity::class.java).apply {
                            putExtra("postId", postId)
                        }
                        startActivity(intent)
                        finish()
                        return
                    }
                }
                "profile_view" -> {
                    if (senderUid != null && senderUid.isNotEmpty()) {
                        val intent = Intent(this, ProfileActivity::class.java).apply {
                            putExtra("uid", senderUid)
                        }
                        startActivity(intent)
                        finish()
                        return
                    }
                }
            }
        }

        // Default Routing
        if (currentUser != null) {
            // The read is asynchronous, so the splash stays visible until one of the two listeners
            // runs.
            FirebaseFirestore.getInstance().collection("users")
                .document(currentUser.uid)
                .get()
                .addOnSuccessListener { snapshot ->
                    if (snapshot.exists() && !snapshot.getString("username").isNullOrEmpty()) {
                        startActivity(Intent(this, FeedActivity::class.java))
                        isRouting = false
                        finish()
                    } else {
                        // Signing out means the next launch takes the signed-out path instead of
                        // repeating this check.
                        FirebaseAuth.getInstance().signOut()
                        Toast.makeText(
                            this,
                            "Incomplete account setup. Please log in again.",
                            Toast.LENGTH_LONG
                        ).show()
                        startActivity(Intent(this, LoginActivity::class.java))
                        isRouting = false
                        finish()
                    }
                }
                .addOnFailureListener {
                    // Any failed read, including a network error, signs the user out and sends
                    // them to login.
                    FirebaseAuth.getInstance().signOut()
                    startActivity(Intent(this, LoginActivity::class.java))
                    isRouting = false
                    finish()
                }
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            isRouting = false
            finish()
        }
    }
}
