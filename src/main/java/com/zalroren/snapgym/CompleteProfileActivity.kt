/*
 * Collects a first name, a last name and a username for the signed-in user, prefills the names
 * from the "name" intent extra, and writes the finished profile to the Firestore "users"
 * collection under the user's uid. Each username keystroke passes through an input filter and then
 * a text watcher, which resets the status, checks the pattern and schedules a delayed query.
 * checkUsernameInDatabase answers that query by setting isUsernameAvailable, which the Continue
 * button reads before calling saveUserProfile. Saving fetches the messaging token first, then
 * writes the document and opens FeedActivity; any failure calls resetButton.
 */
package com.zalroren.snapgym

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.content.Intent
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

class CompleteProfileActivity : BaseActivity() {

    private lateinit var continueBtn: MaterialButton
    private lateinit var firestore: FirebaseFirestore
    private lateinit var auth: FirebaseAuth

    // UI Elements
    private lateinit var firstNameLayout: TextInputLayout
    private lateinit var usernameLayout: TextInputLayout
    private lateinit var firstNameEt: TextInputEditText
    private lateinit var lastNameEt: TextInputEditText
    private lateinit var usernameEt: TextInputEditText

    /**
     * Set to true only by a query reply that still matches the current text, and every edit sets
     * it back to false, so Continue cannot act on an old result.
     */
    private var isUsernameAvailable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_profile)
        supportActionBar?.hide()

        firestore = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()

        // Initialize UI
        firstNameLayout = findViewById(R.id.firstNameLayout)
        usernameLayout = findViewById(R.id.usernameLayout)
        firstNameEt = findViewById(R.id.firstName)
        lastNameEt = findViewById(R.id.lastName)
        usernameEt = findViewById(R.id.username)
        continueBtn = findViewById(R.id.continueBtn)

        // Auto-populate name from the intent extras
        val fullName = intent.getStringExtra("name") ?: ""
        val email = intent.getStringExtra("email") ?: ""

        if (fullName.isNotEmpty()) {
            // Splits on single spaces, so "Sam Lee Park" gives the first name "Sam" and the last
            // name "Lee Park".
            val nameParts = fullName.split(" ")
            firstNameEt.setText(nameParts[0])
            if (nameParts.size > 1) {
                lastNameEt.setText(nameParts.subList(1, nameParts.size).joinToString(" "))
            }
        }

        // REAL-TIME USERNAME FORMATTING & VALIDATION

        // Force everything to lowercase and ban spaces automatically
        usernameEt.filters = arrayOf(InputFilter { source, start, end, _, _, _ ->
            val result = StringBuilder()
            for (i in start until end) {
                val char = source[i]
                if (char != ' ') { // Allow typing, but delete spaces instantly
                    if (Character.isUpperCase(char)) {
                        result.append(Character.toLowerCase(char))
                    } else if (Character.isLowerCase(char) || Character.isDigit(char) || char == '_' || char == '.') {
                        result.append(char)
                    }
                }
            }
            if (source.toString() == result.toString()) null else result.toString()
        })

        // Setup Handler for the "Debounce" delay
        val handler = Handler(Looper.getMainLooper())
        var searchRunnable: Runnable? = null

        usernameEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val currentUsername = s.toString().trim().lowercase()

                // Clear everything instantly while the user is typing
                usernameLayout.error = null
                usernameLayout.helperText = null
                usernameLayout.setEndIconDrawable(null)
                isUsernameAvailable = false
                // If they typed a new letter, kill the previous timer!
                searchRunnable?.let { handler.removeCallbacks(it) }

                // Empty text stops here with the pending check already cancelled and no error
                // shown.
                if (currentUsername.isEmpty()) return

                // Check Instagram-style rules (Letters, numbers, dots, underscores ONLY)
                val instagramRegex = "^[a-z0-9._]+$".toRegex()
                if (!instagramRegex.matches(currentUsername)) {
                    usernameLayout.error = "Only lowercase letters, numbers, periods (.), and underscores (_) allowed."
                    return
                }

                // --- THE DEBOUNCE TRICK ---
                // Set a brand new 0.5-second timer
                searchRunnable = Runnable {
                    // The value is captured when this runnable is created; a reply for text older
                    // than what is now typed is dropped by checkUsernameInDatabase.
                    checkUsernameInDatabase(currentUsername)
                }

                // Wait 500ms after they stop typing before running the database search
                handler.postDelayed(searchRunnable!!, 500)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // CLICK LISTENER & SAVE LOGIC
        continueBtn.setOnClickListener {
            // The first name and the username must be non-empty, while the last name may be blank.
            val fName = firstNameEt.text.toString().trim()
            val lName = lastNameEt.text.toString().trim()
            val uname = usernameEt.text.toString().trim().lowercase()

            var isValid = true

            // Normal empty check
            if (fName.isEmpty()) {
                firstNameLayout.error = "Enter First Name"
                isValid = false
            } else {
                firstNameLayout.error = null
            }

            if (uname.isEmpty()) {
                usernameLayout.error = "Enter Username"
                isValid = false
            }

            if (!isValid) return@setOnClickListener

            // Trigger shake animation if username is invalid or taken
            if (!isUsernameAvailable) {
                usernameLayout.error = "Please choose a valid & available username"
                // Shake animation
                continueBtn.animate().translationX(15f).setDuration(50).withEndAction {
                    continueBtn.animate().translationX(-15f).setDuration(50).withEndAction {
                        continueBtn.animate().translationX(0f).setDuration(50).start()
                    }
                }.start()
                return@setOnClickListener
            }

            // If everything is perfect, proceed to save!
            saveUserProfile(fName, lName, uname, email)
        }
    }

    /**
     * Looks for users whose username field equals the candidate. Both listeners drop the reply if
     * the field text has changed since the query started, because replies can arrive out of order.
     * An empty result marks the name available with a green helper text and a check icon. A match
     * or a failed query marks it unavailable.
     */
    private fun checkUsernameInDatabase(username: String) {
        firestore.collection("users").whereEqualTo("username", username).get()
            .addOnSuccessListener { documents ->
                if (username != usernameEt.text.toString().trim().lowercase()) return@addOnSuccessListener
                if (documents.isEmpty) {
                    usernameLayout.error = null
                    usernameLayout.helperText = "Username available! ✔️"
                    usernameLayout.setHelperTextColor(ColorStateList.valueOf(Color.parseColor("#4CAF50")))
                    usernameLayout.setEndIconDrawable(R.drawable.ic_check_circle)
                    isUsernameAvailable = true
                } else {
                    usernameLayout.helperText = null
                    usernameLayout.setEndIconDrawable(null)
                    usernameLayout.error = "Username already taken!"
                    isUsernameAvailable = false
                }
            }
            .addOnFailureListener {
                if (username != usernameEt.text.toString().trim().lowercase()) return@addOnFailureListener
                usernameLayout.error = "Checking failed. Check connection."
                usernameLayout.setEndIconDrawable(null)
                isUsernameAvailable = false
            }
    }

    private fun saveUserProfile(fName: String, lName: String, uname: String, email: String) {
        // Returns with no feedback when no user is signed in.
        val uid = auth.currentUser?.uid ?: return

        // Visual feedback that it's loading
        continueBtn.animate().scaleX(0.95f).scaleY(0.95f).setDuration(150).start()
        // Disabling the button stops a second tap from starting another save while this one runs.
        continueBtn.isEnabled = false
        continueBtn.setText("Setting up...")

        // The profile is built only after the messaging token arrives. It starts with a streak of
        // 0, an empty image and upload date, and no badges.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->

            val userMap = hashMapOf(
                "uid" to uid,
                "firstName" to fName,
                "lastName" to lName,
                "username" to uname,
                "email" to email,
                "profileImage" to "",
                "fcmToken" to token,
                "currentStreak" to 0,
                "lastUploadDate" to "",
                "badges" to arrayListOf<String>()
            )

            // set() replaces the whole document at users/uid.
            firestore.collection("users").document(uid).set(userMap)
                .addOnSuccessListener {
                    Toast.makeText(this, "Profile Completed!", Toast.LENGTH_SHORT).show()

                    val intent = Intent(this, FeedActivity::class.java)
                    // CLEAR_TASK with NEW_TASK removes this screen and everything under it, so
                    // Back from the feed cannot return here.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }
                .addOnFailureListener {
                    resetButton()
                    Toast.makeText(this, "Failed to save profile", Toast.LENGTH_SHORT).show()
                }
        }.addOnFailureListener {
            resetButton()
            Toast.makeText(this, "Failed to get token", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Undoes the scale, the disabled state and the label that saveUserProfile changed, so the user
     * can try again.
     */
    private fun resetButton() {
        continueBtn.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
        continueBtn.isEnabled = true
        continueBtn.setText("Continue")
    }
}
