/*
 * Runs the sign-up screen: fields are checked as the user types, a verification code is e-mailed
 * through a server, and only once the code is typed back is a Firebase Auth account created and a
 * profile written to the Firestore "users" collection. The username and email watchers post
 * delayed lookups on one main-thread Handler, cancel the previous lookup on each edit, and record
 * the outcome in isUsernameAvailable and isEmailValid, which the sign-up click handler reads. The
 * click handler, sendVerificationEmailFromServer, showVerificationDialog and
 * executeFirebaseRegistration run in that order, each started from the previous one's callback.
 * resetButton and shakeButton drive the shared sign-up button's idle state and error feedback.
 */
package com.zalroren.snapgym

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.security.SecureRandom
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import kotlin.text.Regex

class SignupActivity : BaseActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Created with the activity and shared by both availability lookups and by the profile write.
     */
    private val firestore = FirebaseFirestore.getInstance()

    private lateinit var firstNameLayout: TextInputLayout
    private lateinit var lastNameLayout: TextInputLayout
    private lateinit var usernameLayout: TextInputLayout
    private lateinit var emailLayout: TextInputLayout
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var signupBtn: MaterialButton

    /**
     * Bound to the main looper, so posted lookups run on the UI thread and may touch the layouts
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the lookup posted last, so the next edit can remove it before it fires.
     */
    private var usernameRunnable: Runnable? = null
    private var emailRunnable: Runnable? = null

    /**
     * True only after a lookup for the field's current text found no match. Every edit resets it
     * to false, so submitting is blocked during the 600 ms wait and while the query is running.
     */
    private var isUsernameAvailable = false
    /**
     * Same rule as isUsernameAvailable: false from each edit until the delayed check finds a
     * well-formed address that no "users" document holds.
     */
    private var isEmailValid = false

    // HTTP client for the verification-code server call
    private val httpClient = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        supportActionBar?.hide()

        auth = FirebaseAuth.getInstance()

        // Layouts
        firstNameLayout = findViewById(R.id.firstNameLayout)
        lastNameLayout = findViewById(R.id.lastNameLayout)
        usernameLayout = findViewById(R.id.usernameLayout)
        emailLayout = findViewById(R.id.emailLayout)
        passwordLayout = findViewById(R.id.passwordLayout)

        // Edit Texts
        val firstNameEt = findViewById<TextInputEditText>(R.id.firstName)
        val lastNameEt = findViewById<TextInputEditText>(R.id.lastName)
        val usernameEt = findViewById<TextInputEditText>(R.id.username)
        val emailEt = findViewById<TextInputEditText>(R.id.email)
        val passwordEt = findViewById<TextInputEditText>(R.id.password)
        signupBtn = findViewById(R.id.signupBtn)

        // Username and email are left out here because their own watchers clear the error in
        // onTextChanged.
        clearErrorOnType(firstNameEt, firstNameLayout)
        clearErrorOnType(lastNameEt, lastNameLayout)
        clearErrorOnType(passwordEt, passwordLayout)

        // Username immediate filter
        val usernameFilter = InputFilter { source, start, end, _, _, _ ->
            val filtered = StringBuilder()
            // Only the inserted span start..end is walked. Spaces and any character other than a
            // letter, digit, '_' or '.' are dropped, and uppercase is lowered, so pasting "Jo hn!"
            // inserts "john".
            for (i in start until end) {
                val char = source[i]
                if (char == ' ') continue
                else if (char.isUpperCase()) filtered.append(char.lowercaseChar())
                else if (char.isLowerCase() || char.isDigit() || char == '_' || char == '.') filtered.append(char)
            }
            // Returning null keeps the input exactly as typed. Any other value replaces the
            // inserted span with the filtered text.
            if (source.toString() == filtered.toString()) null else filtered.toString()
        }
        usernameEt.filters = arrayOf(usernameFilter)

        // Username Watcher
        usernameEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                usernameLayout.error = null
            }
            override fun afterTextChanged(s: Editable?) {
                val currentText = s.toString().trim().lowercase()
                usernameLayout.helperText = null
                usernameLayout.endIconDrawable = null
                isUsernameAvailable = false
                // Cancelling the pending lookup means a query only runs once typing pauses for 600
                // ms.
                usernameRunnable?.let { handler.removeCallbacks(it) }

                // An empty field gets no error and no lookup, and the flag stays false.
                if (currentText.isEmpty()) return

                // Repeats the filter's character set as a check. Text that fails it gets an error,
                // and no lookup is scheduled.
                val instagramRegex = Regex("^[a-z0-9._]+$")
                if (!instagramRegex.matches(currentText)) {
                    usernameLayout.error = "Only lowercase letters, numbers, periods, and underscores allowed."
                    return
                }

                usernameRunnable = Runnable {
                    // Any document whose username equals the text counts as taken.
                    firestore.collection("users").whereEqualTo("username", currentText).get().addOnSuccessListener { result ->
                        // A reply for text no longer in the field is dropped
                        if (currentText != usernameEt.text.toString().trim().lowercase()) return@addOnSuccessListener
                        // An empty result means no user has this name, which is the only path that
                        // sets isUsernameAvailable.
                        if (result.isEmpty) {
                            usernameLayout.error = null
                            usernameLayout.helperText = "Username available! ✔️"
                            usernameLayout.setHelperTextColor(ColorStateList.valueOf(Color.parseColor("#4CAF50")))
                            usernameLayout.setEndIconDrawable(R.drawable.ic_check_circle)
                            isUsernameAvailable = true
                        } else {
                            usernameLayout.error = "Username already taken!"
                        }
                    }
                }
                // Example: typing "ab" and then "abc" within 600 ms removes the first runnable, so
                // only "abc" is queried.
                handler.postDelayed(usernameRunnable!!, 600)
            }
        })

        // Email Watcher
        emailEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                emailLayout.error = null
            }
            override fun afterTextChanged(s: Editable?) {
                val currentText = s.toString().trim()
                isEmailValid = false

                // Empty text schedules nothing, so the flag stays false.
                if (currentText.isEmpty()) return

                emailRunnable?.let { handler.removeCallbacks(it) }
                emailRunnable = Runnable {
                    // The format check sits inside the delayed runnable, so "invalid" errors
                    // appear only after an 800 ms pause, not on every keystroke.
                    if (!Patterns.EMAIL_ADDRESS.matcher(currentText).matches()) {
                        emailLayout.error = "Please enter a valid email address."
                        return@Runnable
                    }

                    // The reply is ignored if the field has changed since the query was sent, so a
                    // late answer cannot mark newer text as valid.
                    firestore.collection("users").whereEqualTo("email", currentText).get().addOnSuccessListener { result ->
                        if (currentText != emailEt.text.toString().trim()) return@addOnSuccessListener
                        // A match is an error. isEmailValid becomes true only for a well-formed
                        // address with no match.
                        if (!result.isEmpty) {
                            emailLayout.error = "Another account is using this email."
                        } else {
                            isEmailValid = true
                        }
                    }
                }
                handler.postDelayed(emailRunnable!!, 800)
            }
        })

        // SIGNUP VALIDATION & OTP SYSTEM TRIGGER
        signupBtn.setOnClickListener {
            // The username is lowercased the same way as in its watcher, so the submitted value is
            // the one the lookup checked.
            val fName = firstNameEt.text.toString().trim()
            val lName = lastNameEt.text.toString().trim()
            val uname = usernameEt.text.toString().trim().lowercase()
            val emailStr = emailEt.text.toString().trim()
            val pass = passwordEt.text.toString().trim()

            // Checks run in field order. The first failure sets that field's error, focuses it,
            // shakes the button and stops.
            if (fName.isEmpty()) {
                firstNameLayout.error = "Enter first name"; firstNameEt.requestFocus(); shakeButton(); return@setOnClickListener
            }
            if (lName.isEmpty()) {
                lastNameLayout.error = "Enter last name"; lastNameEt.requestFocus(); shakeButton(); return@setOnClickListener
            }
            if (uname.isEmpty()) {
                usernameLayout.error = "Enter username"; usernameEt.requestFocus(); shakeButton(); return@setOnClickListener
            }
            // This also fails while a lookup is still pending, because each edit reset the flag.
            if (!isUsernameAvailable) {
                usernameLayout.error = "Choose an available username"; usernameEt.requestFocus(); shakeButton(); return@setOnClickListener
            }
            if (emailStr.isEmpty()) {
                emailLayout.error = "Enter email"; emailEt.requestFocus(); shakeButton(); return@setOnClickListener
            }
            if (!isEmailValid) {
                emailLayout.error = "Provide a valid or unique email"; emailEt.requestFocus(); shakeButton(); return@setOnClickListener
            }

            // The lookaheads require a lowercase letter, an uppercase letter, a digit and one of
            // @#$%^&+=!, then at least 8 characters in all. "Abcdef1!" passes. "abcdef1!" fails
            // for lack of an uppercase letter. The value was trimmed first.
            val passwordPattern = Regex("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[@#\$%^&+=!]).{8,}$")
            if (pass.isEmpty() || !pass.matches(passwordPattern)) {
                passwordLayout.error = "Password must be 8+ characters with uppercase, number, and symbol."
                passwordEt.requestFocus(); shakeButton(); return@setOnClickListener
            }

            // 6-digit verification code
            val verificationCode = String.format("%06d", SecureRandom().nextInt(1000000))

            // Disabled while the request is in flight, so repeated taps cannot send further codes.
            signupBtn.isEnabled = false
            signupBtn.text = "Sending Verification Code..."

            // The callback is already invoked on the main thread, so runOnUiThread runs the block
            // at once. The dialog receives the form values and the expected code.
            sendVerificationEmailFromServer(emailStr, verificationCode) {
                runOnUiThread {
                    resetButton()
                    showVerificationDialog(fName, lName, uname, emailStr, pass, verificationCode)
                }
            }
        }
    }

    /**
     * Adds a watcher that clears the layout's error on any text change.
     */
    private fun clearErrorOnType(editText: TextInputEditText, layout: TextInputLayout) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { layout.error = null }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    // Asks the server to e-mail the verification code; runs onSuccess when it reports success
    private fun sendVerificationEmailFromServer(email: String, code: String, onSuccess: Runnable) {
        val serverUrl = "https://mail-server.example/api/send_verification_code.php"

        val formBody = FormBody.Builder()
            .add("email", email)
            .add("code", code)
            .build()

        val request = Request.Builder()
            .url(serverUrl)
            .post(formBody)
            .build()

        // enqueue runs the request off the main thread, and OkHttp calls back on its own thread,
        // so every UI change below is wrapped in runOnUiThread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    resetButton()
                    Toast.makeText(this@SignupActivity, "Server connection failed. Check your internet.", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, before switching threads, because string() performs the
                // blocking read. It may be null.
                val responseBody = response.body?.string()
                runOnUiThread {
                    // Each failure case re-enables the button through resetButton and shows a
                    // toast: a non-2xx status or no body, unparsable JSON, or a status other than
                    // "success".
                    if (response.isSuccessful && responseBody != null) {
                        try {
                            val jsonResponse = JSONObject(responseBody)
                            // optString gives an empty string for a missing key, so a reply
                            // without "status" is treated as a failure.
                            val status = jsonResponse.optString("status")
                            val message = jsonResponse.optString("message")

                            if (status == "success") {
                                onSuccess.run()
                            } else {
                                resetButton()
                                Toast.makeText(this@SignupActivity, "Email Error: $message", Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            resetButton()
                            Toast.makeText(this@SignupActivity, "Invalid response from server. Check your PHP file.", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        resetButton()
                        Toast.makeText(this@SignupActivity, "Server Error code: ${response.code}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Shows the code-entry sheet. The form values and expected code are captured by its listeners,
     * so nothing from the form is read again.
     */
    private fun showVerificationDialog(fName: String, lName: String, uname: String, email: String, pass: String, correctCode: String) {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_verify_code, null)
        bottomSheetDialog.setContentView(view)

        // Make the sheet's internal container transparent
        val bottomSheetInternal = bottomSheetDialog.window?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        // design_bottom_sheet is the sheet's own container. Clearing its background lets the
        // inflated layout's background show.
        bottomSheetInternal?.setBackgroundColor(android.graphics.Color.TRANSPARENT)

        // Not cancelable, so the sheet closes only through the verify button or the key listener
        // below.
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.setCanceledOnTouchOutside(false)

        val codeInput = view.findViewById<TextInputEditText>(R.id.verifyCodeInput)
        val verifyBtn = view.findViewById<MaterialButton>(R.id.verifyBtn)

        verifyBtn.setOnClickListener {
            val enteredCode = codeInput.text.toString().trim()
            // The codes are compared as trimmed strings, so leading zeros count: "004821" must be
            // typed in full.
            if (enteredCode == correctCode) {
                bottomSheetDialog.dismiss()
                executeFirebaseRegistration(fName, lName, uname, email, pass)
            } else {
                Toast.makeText(this, "Incorrect verification code. Please try again.", Toast.LENGTH_LONG).show()
                // The sheet stays open for another attempt.
                signupBtn.isEnabled = true
            }
        }

        // Reacting only to ACTION_UP handles each back press once. Dismissing and resetting the
        // button lets the user edit the form and request a new code.
        bottomSheetDialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.action == android.view.KeyEvent.ACTION_UP) {
                bottomSheetDialog.dismiss()
                resetButton()
                true
            } else false
        }
        bottomSheetDialog.show()
    }

    /**
     * A profile that cannot be saved removes the new auth account again, so the sign-up can be
     * tried anew.
     */
    private fun undoRegistration() {
        // Called only after createUserWithEmailAndPassword has succeeded, so currentUser is the
        // account just made. signOut then clears the session.
        auth.currentUser?.delete()
        auth.signOut()
        resetButton()
        Toast.makeText(this, "Problem saving profile data.", Toast.LENGTH_LONG).show()
    }

    /**
     * Creates the auth account, fetches the messaging token, then writes the profile keyed by uid
     * and opens FeedActivity. A failure after the account exists goes to undoRegistration.
     */
    private fun executeFirebaseRegistration(fName: String, lName: String, uname: String, email: String, pass: String) {
        signupBtn.isEnabled = false
        signupBtn.text = "Creating Account..."

        auth.createUserWithEmailAndPassword(email, pass)
            .addOnSuccessListener {
                // A successful create signs the new user in, so currentUser holds its uid. The ""
                // fallback applies only when no user is present.
                val uid = auth.currentUser?.uid ?: ""

                FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken ->
                    val userMap = hashMapOf(
                        "uid" to uid,
                        "firstName" to fName,
                        "lastName" to lName,
                        "username" to uname,
                        "email" to email,
                        "profileImage" to "",
                        "fcmToken" to fcmToken
                    )

                    // The document id is the auth uid, and set replaces any existing content at
                    // that id.
                    firestore.collection("users").document(uid)
                        .set(userMap)
                        .addOnSuccessListener {
                            Toast.makeText(this, "Signup Successful!", Toast.LENGTH_SHORT).show()
                            val intent = Intent(this, FeedActivity::class.java)
                            // CLEAR_TASK with NEW_TASK clears the task's back stack, so Back from
                            // the feed does not return to sign-up.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                            finish()
                        }
                        .addOnFailureListener { undoRegistration() }
                }.addOnFailureListener { undoRegistration() }
            }
            .addOnFailureListener { exception ->
                resetButton()
                // Auth can reject an email that the earlier "users" lookup did not find. That case
                // is shown on the email field rather than as a toast.
                if (exception is FirebaseAuthUserCollisionException) {
                    emailLayout.error = "Another account is using this email."
                    shakeButton()
                } else {
                    Toast.makeText(this, "Signup Failed: ${exception.message}", Toast.LENGTH_SHORT).show()
                }
            }
    }

    private fun shakeButton() {
        // Three chained 50 ms moves, to +15, to -15 and back to 0. Each starts in the previous
        // one's end action.
        signupBtn.animate().translationX(15f).setDuration(50).withEndAction {
            signupBtn.animate().translationX(-15f).setDuration(50).withEndAction {
                signupBtn.animate().translationX(0f).setDuration(50).start()
            }
        }.start()
    }

    private fun resetButton() {
        // Restores the idle state: full scale, enabled, label "Sign Up". It is called before the
        // dialog opens, on every send failure, and from the back key and undoRegistration.
        signupBtn.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
        signupBtn.isEnabled = true
        signupBtn.text = "Sign Up"
    }
}
