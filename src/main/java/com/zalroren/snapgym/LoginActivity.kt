/*
 * Signs a user in with an e-mail or username plus a password, or with a Google account, and then
 * opens the feed. Input that contains "@" goes straight to Firebase e-mail sign-in. Any other
 * input is first looked up in the Firestore users collection by its lowercased username to find
 * the e-mail to sign in with. The login button is disabled while a request runs, and each failure
 * path turns it back on. Google sign-in comes back through onActivityResult under RC_SIGN_IN, and
 * firebaseAuthWithGoogle then opens either the feed or CompleteProfileActivity, depending on
 * whether the user's document has a username. A bottom sheet sends password reset e-mails.
 */
package com.zalroren.snapgym

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore

class LoginActivity : BaseActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Used for two things: the username-to-e-mail lookup and the check of a Google user's profile
     * document.
     */
    private val firestore = FirebaseFirestore.getInstance()

    private lateinit var emailLayout: TextInputLayout
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var loginBtn: MaterialButton

    /**
     * Tags the Google sign-in intent so onActivityResult can pick out its result; results with any
     * other request code are ignored there.
     */
    private val RC_SIGN_IN = 9001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()

        auth = FirebaseAuth.getInstance()

        emailLayout = findViewById(R.id.emailLayout)
        passwordLayout = findViewById(R.id.passwordLayout)
        val emailEt = findViewById<TextInputEditText>(R.id.emailEt)
        val passwordEt = findViewById<TextInputEditText>(R.id.passwordEt)
        loginBtn = findViewById(R.id.loginBtn)
        val forgotPasswordTv = findViewById<TextView>(R.id.forgotPasswordTv)
        val googleBtn = findViewById<View>(R.id.googleBtn)
        val gotoSignup = findViewById<TextView>(R.id.gotoSignup)

        loginBtn.setOnClickListener {
            // Both values are trimmed, so leading or trailing spaces in the password are never
            // sent.
            val input = emailEt.text.toString().trim()
            val pass = passwordEt.text.toString().trim()
            // Errors from an earlier attempt are cleared before validating again, so only the
            // current problem is shown.
            emailLayout.error = null
            passwordLayout.error = null

            if (input.isEmpty()) {
                emailLayout.error = "Enter username or email"; emailEt.requestFocus(); return@setOnClickListener
            }
            if (pass.isEmpty()) {
                passwordLayout.error = "Enter password"; passwordEt.requestFocus(); return@setOnClickListener
            }

            // The button is disabled before any network call so a second tap cannot start a second
            // sign-in. Every failure branch below enables it again, and success leaves the screen
            // through openFeed.
            loginBtn.isEnabled = false

            if (input.contains("@")) {
                signInWithEmail(input, pass)
            } else {
                // A username: find the e-mail it was registered with
                firestore.collection("users").whereEqualTo("username", input.lowercase()).get()
                    .addOnSuccessListener { result ->
                        if (result.isEmpty) {
                            loginBtn.isEnabled = true
                            Toast.makeText(this, "No account found with this username", Toast.LENGTH_SHORT).show()
                        } else {
                            // Only the first matching document is used. A document without an
                            // email field passes an empty string on to signInWithEmail.
                            signInWithEmail(result.documents[0].getString("email") ?: "", pass)
                        }
                    }
                    .addOnFailureListener { e ->
                        loginBtn.isEnabled = true
                        Toast.makeText(this, "Login failed: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
            }
        }

        forgotPasswordTv.setOnClickListener { showForgotPasswordDialog() }

        googleBtn.setOnClickListener {
            // Requesting an ID token for the web client id is what lets firebaseAuthWithGoogle
            // build a Firebase credential from the account.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
            // The chosen account is delivered to onActivityResult.
            startActivityForResult(GoogleSignIn.getClient(this, gso).signInIntent, RC_SIGN_IN)
        }

        gotoSignup.setOnClickListener {
            startActivity(Intent(this, SignupActivity::class.java))
        }
    }

    /**
     * Shared by the e-mail path and the username path. Success leaves for the feed; failure turns
     * the button back on and shows the error message.
     */
    private fun signInWithEmail(email: String, pass: String) {
        auth.signInWithEmailAndPassword(email, pass)
            .addOnSuccessListener { openFeed() }
            .addOnFailureListener { e ->
                loginBtn.isEnabled = true
                Toast.makeText(this, "Login failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    private fun openFeed() {
        val intent = Intent(this, FeedActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing back in the feed
        // leaves the app instead of returning to this login screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * The send button stays disabled while the reset request runs and is enabled again only on
     * failure; on success the sheet is dismissed.
     */
    private fun showForgotPasswordDialog() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_forgot_password, null)
        dialog.setContentView(view)

        val emailInput = view.findViewById<TextInputEditText>(R.id.forgotEmailInput)
        val sendLinkBtn = view.findViewById<MaterialButton>(R.id.sendLinkBtn)

        sendLinkBtn.setOnClickListener {
            val email = emailInput.text.toString().trim()
            if (email.isEmpty()) {
                // An empty address only shows an error, and no request is sent.
                emailInput.error = "Enter your email"
                return@setOnClickListener
            }
            sendLinkBtn.isEnabled = false
            auth.sendPasswordResetEmail(email)
                .addOnSuccessListener {
                    Toast.makeText(this, "Reset link sent to $email", Toast.LENGTH_LONG).show()
                    dialog.dismiss()
                }
                .addOnFailureListener { e ->
                    sendLinkBtn.isEnabled = true
                    Toast.makeText(this, "Failed to send reset link: ${e.message}", Toast.LENGTH_LONG).show()
                }
        }

        dialog.show()
    }

    /**
     * A cancelled or failed Google sign-in ends in the failure listener with a toast. The login
     * button is never touched on this path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener { account -> firebaseAuthWithGoogle(account) }
                .addOnFailureListener { e ->
                    Toast.makeText(this, "Google sign in failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
        }
    }

    private fun firebaseAuthWithGoogle(account: GoogleSignInAccount) {
        // Only the ID token is used; no access token is passed.
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        auth.signInWithCredential(credential)
            .addOnSuccessListener {
                // Without a current user after sign-in, nothing further happens and the screen
                // stays as it is.
                val uid = auth.currentUser?.uid ?: return@addOnSuccessListener
                firestore.collection("users").document(uid).get()
                    .addOnSuccessListener { doc ->
                        if (doc.exists() && !doc.getString("username").isNullOrEmpty()) {
                            openFeed()
                        } else {
                            // New Google user: pick a username first
                            val intent = Intent(this, CompleteProfileActivity::class.java)
                            intent.putExtra("name", account.displayName)
                            intent.putExtra("email", account.email)
                            // Unlike openFeed, this start keeps LoginActivity on the back stack.
                            startActivity(intent)
                        }
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(this, "Google sign in failed: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "Google sign in failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }
}
