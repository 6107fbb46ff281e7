/*
 * Lets the signed-in user edit their Firestore profile, change their password and delete their
 * account. onCreate binds the views and shows a shimmer skeleton until the users document for the
 * current uid loads. It then fills the fields and records originalUsername, which both the
 * debounced live username check and validateAndSave compare against. A new photo goes from the
 * gallery through onActivityResult and the cropper into imageUri; on save it is uploaded over
 * OkHttp before saveProfileData writes the document, patches UserCache and copies the username
 * into the user's posts and comments. Deletion first re-authenticates, by picking the Google
 * account again or through a password dialog, then performFullDataDeletion runs a chain of
 * Firestore queries and deletes that ends by deleting the Auth user and opening LoginActivity.
 */
package com.zalroren.snapgym

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class EditProfileActivity : BaseActivity() {

    /**
     * One Firestore instance shared by the profile loader, both username checks, saving, the
     * propagation batches and the whole deletion chain.
     */
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private lateinit var profileImage: ImageView
    private lateinit var firstNameEt: EditText
    private lateinit var lastNameEt: EditText
    private lateinit var emailEt: EditText
    private lateinit var bioEt: EditText
    private lateinit var moodEt: EditText
    private lateinit var usernameEt: EditText

    /**
     * Holds the cropped image only. It stays null until cropImageLauncher returns a result, and a
     * non-null value is what makes processSave upload the image before writing the document.
     */
    private var imageUri: Uri? = null
    /**
     * Request codes that tell the two startActivityForResult callers apart in onActivityResult:
     * the gallery pick and the Google re-authentication pick.
     */
    private val PICK_IMAGE_REQUEST = 1001
    private val GOOGLE_REAUTH_REQUEST = 1002

    private lateinit var firstNameLayout: TextInputLayout
    private lateinit var lastNameLayout: TextInputLayout
    private lateinit var usernameLayout: TextInputLayout
    private lateinit var instagramLayout: TextInputLayout
    private lateinit var linkedinLayout: TextInputLayout
    private lateinit var twitterLayout: TextInputLayout
    private lateinit var facebookLayout: TextInputLayout
    private lateinit var currentPasswordLayout: TextInputLayout
    private lateinit var newPasswordLayout: TextInputLayout
    private lateinit var confirmPasswordLayout: TextInputLayout

    /**
     * Username as stored when the profile loaded. The live check shows it as available without a
     * query, and validateAndSave skips the availability query when the typed name equals it. It
     * stays empty if the profile load fails.
     */
    private var originalUsername = ""

    private lateinit var currentPasswordEt: EditText
    private lateinit var newPasswordEt: EditText
    private lateinit var confirmPasswordEt: EditText

    private lateinit var instagramEt: EditText
    private lateinit var linkedinEt: EditText
    private lateinit var twitterEt: EditText
    private lateinit var facebookEt: EditText

    private lateinit var saveBtn: Button
    private lateinit var updatePasswordBtn: Button
    private lateinit var deleteAccountBtn: Button

    private lateinit var shimmerContainer: com.facebook.shimmer.ShimmerFrameLayout
    private lateinit var editProfileContentLayout: ScrollView
    private lateinit var passwordTitle: TextView

    /**
     * Built on the first setDeleteLoadingState(true) call and reused after that; it is dismissed
     * when a deletion step fails or once the account is gone.
     */
    private var loadingDialog: androidx.appcompat.app.AlertDialog? = null

    private lateinit var skeletonLayout: android.widget.LinearLayout

    /**
     * True until the profile load finishes, so the setText calls in the load listener do not start
     * an availability check for the user's own name.
     */
    private var isInitialLoad = true
    /**
     * The pending debounced availability check, kept so the next keystroke can cancel it through
     * handler before posting its own.
     */
    private var usernameRunnable: Runnable? = null
    /**
     * Bound to the main looper, so the delayed check and the UI changes it makes run on the UI
     * thread.
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())

    // Crop launcher
    private val cropImageLauncher = registerForActivityResult(CropImageContract()) { result ->
        if (result.isSuccessful) {
            // uriContent is the cropped output; a failed or cancelled crop leaves imageUri and the
            // picture on screen unchanged.
            val resultUri = result.uriContent
            if (resultUri != null) {
                imageUri = resultUri
                profileImage.background = null
                // Both Glide caches are bypassed, so the cropped file is decoded each time instead
                // of a cached copy being shown.
                Glide.with(this)
                    .load(imageUri)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .circleCrop()
                    .into(profileImage)
            }
        }
    }

    /**
     * Order matters here: views are bound, the skeleton is shown, and the filter and watchers are
     * attached before the profile is fetched. The loaded username therefore passes through the
     * filter, while isInitialLoad still blocks the availability check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        supportActionBar?.hide()

        shimmerContainer = findViewById(R.id.shimmer_view_container)
        editProfileContentLayout = findViewById(R.id.edit_profile_content_layout)
        skeletonLayout = findViewById(R.id.skeleton_layout)
        profileImage = findViewById(R.id.profileImage)
        val changePhotoBtn = findViewById<Button>(R.id.changePhotoBtn)

        firstNameEt = findViewById(R.id.firstNameEt)
        lastNameEt = findViewById(R.id.lastNameEt)
        usernameEt = findViewById(R.id.usernameEt)
        emailEt = findViewById(R.id.emailEt)
        bioEt = findViewById(R.id.bioEt)
        moodEt = findViewById(R.id.moodEt)

        instagramEt = findViewById(R.id.instagramEt)
        linkedinEt = findViewById(R.id.linkedinEt)
        twitterEt = findViewById(R.id.twitterEt)
        facebookEt = findViewById(R.id.facebookEt)

        currentPasswordEt = findViewById(R.id.currentPasswordEt)
        newPasswordEt = findViewById(R.id.newPasswordEt)
        confirmPasswordEt = findViewById(R.id.confirmPasswordEt)

        saveBtn = findViewById(R.id.saveBtn)
        updatePasswordBtn = findViewById(R.id.updatePasswordBtn)
        deleteAccountBtn = findViewById(R.id.deleteAccountBtn)

        // Bind input layouts
        firstNameLayout = findViewById(R.id.firstNameLayout)
        lastNameLayout = findViewById(R.id.lastNameLayout)
        usernameLayout = findViewById(R.id.usernameLayout)
        instagramLayout = findViewById(R.id.instagramLayout)
        linkedinLayout = findViewById(R.id.linkedinLayout)
        twitterLayout = findViewById(R.id.twitterLayout)
        facebookLayout = findViewById(R.id.facebookLayout)
        currentPasswordLayout = findViewById(R.id.currentPasswordLayout)
        newPasswordLayout = findViewById(R.id.newPasswordLayout)
        confirmPasswordLayout = findViewById(R.id.confirmPasswordLayout)
        passwordTitle = findViewById(R.id.passwordTitle)

        // Unlock username field and keep email permanently locked
        usernameEt.isEnabled = true
        usernameEt.isFocusable = true
        usernameEt.isFocusableInTouchMode = true
        emailEt.isEnabled = false

        // The real content is INVISIBLE rather than GONE, so it keeps its space while hidden until
        // stopShimmerAndShowData fades it in.
        shimmerContainer.startShimmer()
        skeletonLayout.visibility = View.VISIBLE
        editProfileContentLayout.visibility = View.INVISIBLE

        // Username auto-formatter: lowercases letters and drops spaces and other symbols
        val usernameFilter = android.text.InputFilter { source, start, end, dest, dstart, dend ->
            val result = StringBuilder()
            for (i in start until end) {
                val char = source[i]
                if (char == ' ') continue // Strip out all spaces entirely
                else if (char.isUpperCase()) {
                    result.append(char.lowercaseChar()) // Auto-convert A-Z to a-z
                } else if (char.isLowerCase() || char.isDigit() || char == '_' || char == '.') {
                    result.append(char) // Allow a-z, 0-9, period, and underscore
                }
            }

            // If nothing needed changing, return null to keep the original input
            if (source.toString() == result.toString()) {
                null
            } else {
                result.toString() // If it needed a fix, give it the fixed version
            }
        }
        // setFilters replaces the whole array, so any other filter this field needs has to be
        // added to this array too.
        usernameEt.filters = arrayOf(usernameFilter)

        // Live username format and availability check
        usernameEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                usernameLayout.error = null // Clears the error on every key stroke
            }

            override fun afterTextChanged(s: Editable?) {
                if (isInitialLoad) return // Ignore updates made while loading the profile
                // Cancelling the previous runnable makes this a debounce: only text that stays
                // untouched for 600 ms reaches Firestore.
                usernameRunnable?.let { handler.removeCallbacks(it) }

                // Old availability feedback is cleared at once, so a tick from earlier text is
                // never shown next to new text.
                usernameLayout.helperText = null
                usernameLayout.endIconDrawable = null

                // Safely grab the text and force lowercase
                val currentStr = s.toString().trim().lowercase()

                // An empty field gets no message while typing; validateAndSave reports it when the
                // user saves.
                if (currentStr.isEmpty()) return

                // Make sure only lowercase, numbers, periods, and underscores are allowed
                val usernameRegex = Regex("^[a-z0-9._]+$")
                if (!usernameRegex.matches(currentStr)) {
                    usernameLayout.error = "Only lowercase letters, numbers, periods, and underscores allowed."
                    return
                }

                // currentStr is captured when the runnable is built, so the check uses the text as
                // it was when posted. The user's own stored name is shown as free without a query.
                // Any other name is looked up with an equality query on username in users.
                usernameRunnable = Runnable {
                    if (currentStr != originalUsername) {
                        firestore.collection("users").whereEqualTo("username", currentStr).get()
                            .addOnSuccessListener { documents ->
                                if (documents.isEmpty) {
                                    usernameLayout.error = null
                                    usernameLayout.helperText = "Username available! ✔️"
                                    // The same green helper text and tick mark a free name and the
                                    // user's own name.
                                    usernameLayout.setHelperTextColor(android.content.res.ColorStateList.valueOf(Color.parseColor("#4CAF50")))
                                    usernameLayout.setEndIconDrawable(R.drawable.ic_check_circle)
                                } else {
                                    // A taken name only shows an error here; validateAndSave runs
                                    // its own query before anything is written.
                                    usernameLayout.error = "Username already taken!"
                                }
                            }
                    } else {
                        usernameLayout.error = null
                        usernameLayout.helperText = "Username available! ✔️"
                        usernameLayout.setHelperTextColor(android.content.res.ColorStateList.valueOf(Color.parseColor("#4CAF50")))
                        usernameLayout.setEndIconDrawable(R.drawable.ic_check_circle)
                    }
                }
                // Example: typing "gym" and then "gymr" within 600 ms cancels the first check, so
                // only "gymr" is queried.
                handler.postDelayed(usernameRunnable!!, 600)
            }
        })

        // Hide the password section for Google sign-in users
        val user = FirebaseAuth.getInstance().currentUser
        // Only the provider at index 1 of providerData is compared. getOrNull gives null for a
        // null user or a shorter list, and the password section then stays visible.
        val isGoogleUser = user?.providerData?.getOrNull(1)?.providerId == "google.com"

        if (isGoogleUser) {
            findViewById<View>(R.id.divider).visibility = View.GONE
            passwordTitle.visibility = View.GONE
            currentPasswordLayout.visibility = View.GONE
            newPasswordLayout.visibility = View.GONE
            confirmPasswordLayout.visibility = View.GONE
            updatePasswordBtn.visibility = View.GONE
        }

        // Fetch current user data
        val currentUserUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        // Both outcomes reveal the form and end isInitialLoad. On failure the fields stay blank
        // and originalUsername stays empty, so any typed name is then queried.
        firestore.collection("users").document(currentUserUid).get()
            .addOnSuccessListener { doc ->
                firstNameEt.setText(doc.getString("firstName"))
                lastNameEt.setText(doc.getString("lastName"))
                // Stored before setText, so the comparison base is the raw stored value even
                // though the filter may rewrite the text put into the field.
                originalUsername = doc.getString("username") ?: ""
                usernameEt.setText(originalUsername)
                emailEt.setText(doc.getString("email"))
                bioEt.setText(doc.getString("bio"))
                moodEt.setText(doc.getString("mood"))
                instagramEt.setText(doc.getString("instagram"))
                linkedinEt.setText(doc.getString("linkedin"))
                twitterEt.setText(doc.getString("twitter"))
                facebookEt.setText(doc.getString("facebook"))

                val imgUrl = doc.getString("profileImage")
                // A null or empty URL falls back to the bundled default avatar, drawn with the
                // same circle crop.
                if (!imgUrl.isNullOrEmpty()) {
                    profileImage.background = null
                    Glide.with(this).load(imgUrl).circleCrop().into(profileImage)
                } else {
                    Glide.with(this)
                        .load(R.drawable.ic_default_profile_avatar)
                        .circleCrop()
                        .into(profileImage)
                }

                stopShimmerAndShowData()
                // Cleared only after the fields are filled, because the setText calls above fire
                // the username watcher while the flag is still true.
                isInitialLoad = false
            }
            .addOnFailureListener {
                stopShimmerAndShowData()
                isInitialLoad = false
            }

        changePhotoBtn.setOnClickListener { openGallery() }
        saveBtn.setOnClickListener { validateAndSave() }
        updatePasswordBtn.setOnClickListener { updatePassword() }
        deleteAccountBtn.setOnClickListener { showDeleteConfirmation() }

        // Clear field errors as the user types
        clearErrorOnType(firstNameEt, firstNameLayout)
        clearErrorOnType(lastNameEt, lastNameLayout)
        clearErrorOnType(instagramEt, instagramLayout)
        clearErrorOnType(linkedinEt, linkedinLayout)
        clearErrorOnType(twitterEt, twitterLayout)
        clearErrorOnType(facebookEt, facebookLayout)

        clearErrorOnType(currentPasswordEt, currentPasswordLayout)
        clearErrorOnType(newPasswordEt, newPasswordLayout)
        clearErrorOnType(confirmPasswordEt, confirmPasswordLayout)
    }

    // Clears the layout's error whenever the field's text changes
    private fun clearErrorOnType(editText: EditText, layout: TextInputLayout) {
        editText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                layout.error = null
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
    }

    // Shake animation for a button after invalid input
    private fun shakeButton(btn: Button) {
        // Three 50 ms steps chained through withEndAction move the button to 15 px, then -15 px,
        // then back to 0, about 150 ms in all.
        btn.animate()
            .translationX(15f)
            .setDuration(50)
            .withEndAction {
                btn.animate().translationX(-15f).setDuration(50).withEndAction {
                    btn.animate().translationX(0f).setDuration(50).start()
                }.start()
            }.start()
    }

    override fun onResume() {
        super.onResume()
        // The shimmer is restarted only while the content is still hidden, that is before the
        // profile has loaded; onPause stops it either way.
        if (editProfileContentLayout.visibility != View.VISIBLE) shimmerContainer.startShimmer()
    }

    override fun onPause() {
        shimmerContainer.stopShimmer()
        super.onPause()
    }

    /**
     * Called from both load outcomes. setListener(null) clears any listener left on the view's
     * reused animator before the 300 ms fade from alpha 0 to 1.
     */
    private fun stopShimmerAndShowData() {
        shimmerContainer.stopShimmer()
        shimmerContainer.hideShimmer()
        skeletonLayout.visibility = View.GONE
        editProfileContentLayout.alpha = 0.0f
        editProfileContentLayout.visibility = View.VISIBLE
        editProfileContentLayout.animate()
            .alpha(1.0f)
            .setDuration(300)
            .setListener(null)
    }

    private fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        @Suppress("DEPRECATION")
        startActivityForResult(intent, PICK_IMAGE_REQUEST)
    }

    private fun startProfileCrop(uri: Uri) {
        // Oval crop shape with fixAspectRatio locks the crop box to the options' aspect ratio; the
        // picked uri is passed in, and the result returns to cropImageLauncher.
        val options = CropImageOptions().apply {
            imageSourceIncludeCamera = true
            imageSourceIncludeGallery = true
            cropShape = CropImageView.CropShape.OVAL
            fixAspectRatio = true
        }
        cropImageLauncher.launch(CropImageContractOptions(uri, options))
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The two request codes are checked in separate ifs. A cancelled pick or an intent with no
        // data starts no crop.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.data != null) {
            data.data?.let { uri ->
                startProfileCrop(uri)
            }
        }
        // The Google account picked again for deleting the account; a cancelled pick does nothing.
        if (requestCode == GOOGLE_REAUTH_REQUEST) {
            val user = FirebaseAuth.getInstance().currentUser ?: return
            // The picked account's ID token becomes a Google credential for reauthenticate. The
            // loading dialog appears before that call and is cleared again if re-authentication
            // fails.
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener { account ->
                setDeleteLoadingState(true)
                user.reauthenticate(GoogleAuthProvider.getCredential(account.idToken, null)).addOnSuccessListener {
                    performFullDataDeletion(user, user.uid)
                }.addOnFailureListener {
                    setDeleteLoadingState(false)
                    Toast.makeText(this, "Auth Error: ${it.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Checks run top to bottom and stop at the first failure, which sets that field's error,
     * focuses it and shakes the save button. Nothing is written until every check passes.
     */
    private fun validateAndSave() {
        val firstName = firstNameEt.text.toString().trim()
        val lastName = lastNameEt.text.toString().trim()
        // Lowercased like the live check, so the comparison with originalUsername and the query
        // both use the same form.
        val newUsername = usernameEt.text.toString().trim().lowercase()
        val bio = bioEt.text.toString().trim()
        val mood = moodEt.text.toString().trim()
        val instagram = instagramEt.text.toString().trim()
        val linkedin = linkedinEt.text.toString().trim()
        val twitter = twitterEt.text.toString().trim()
        val facebook = facebookEt.text.toString().trim()

        if (firstName.isEmpty()) {
            firstNameLayout.error = "Enter your first name."
            firstNameEt.requestFocus()
            shakeButton(saveBtn)
            return
        }

        if (lastName.isEmpty()) {
            lastNameLayout.error = "Enter your last name."
            lastNameEt.requestFocus()
            shakeButton(saveBtn)
            return
        }

        if (newUsername.isEmpty()) {
            usernameLayout.error = "Enter a username."
            usernameEt.requestFocus()
            shakeButton(saveBtn)
            return
        }

        // Repeated here because the live check only shows an error and does not disable the save
        // button.
        val usernameRegex = "^[a-z0-9_.]+$"
        if (!newUsername.matches(Regex(usernameRegex))) {
            usernameLayout.error = "Only lowercase letters, numbers, periods, and underscores allowed."
            usernameEt.requestFocus()
            shakeButton(saveBtn)
            return
        }

        if (instagram.isNotEmpty() && !instagram.startsWith("https://instagram.com/") && !instagram.startsWith("https://www.instagram.com/")) {
            instagramLayout.error = "Must start with https://instagram.com/"
            instagramEt.requestFocus()
            shakeButton(saveBtn)
            return
        }

        if (linkedin.isNotEmpty() && !linkedin.startsWith("https://linkedin.com/") && !linkedin.startsWith("https://www.linkedin.com/")) {
            linkedinLayout.error = "Must start with https://linkedin.com/"
            linkedinEt.requestFocus()
            shakeButton(saveBtn)
            return
        }

        if (twitter.isNotEmpty() && !twitter.startsWith("https://twitter.com/") && !twitter.startsWith("https://x.com/") && !twitter.startsWith("https://www.twitter.com/")) {
            twitterLayout.error = "Must start with https://twitter.com/ or https://x.com/"
            twitterEt.requestFocus()
            shakeButton(saveBtn)
            return
        }

        if (facebook.isNotEmpty() && !facebook.startsWith("https://facebook.com/") && !facebook.startsWith("https://www.facebook.com/")) {
            facebookLayout.error = "Must start with https://facebook.com/"
            facebookEt.requestFocus()
            shakeButton(saveBtn)
            return
        }

        // The availability query runs only when the username changed. A taken name still blocks
        // the save here, even if the live check said otherwise. If the query fails, the user is
        // told and the button stays enabled.
        if (newUsername != originalUsername) {
            firestore.collection("users").whereEqualTo("username", newUsername).get()
                .addOnSuccessListener { docs ->
                    if (!docs.isEmpty) {
                        usernameLayout.error = "This username isn't available. Please try another."
                        usernameEt.requestFocus()
                        shakeButton(saveBtn)
                        return@addOnSuccessListener
                    }
                    // Reached only when no users document holds the new name.
                    processSave(firstName, lastName, newUsername, bio, mood, instagram, linkedin, twitter, facebook)
                }
                .addOnFailureListener {
                    Toast.makeText(this, "Sorry, there was a problem saving your profile.", Toast.LENGTH_SHORT).show()
                }
        } else {
            processSave(firstName, lastName, newUsername, bio, mood, instagram, linkedin, twitter, facebook)
        }
    }

    /**
     * Disabling the button and showing "Saving..." blocks a second submit while the upload or
     * write runs. Every failure path below restores "Save Changes", and success finishes the
     * activity.
     */
    private fun processSave(firstName: String, lastName: String, username: String, bio: String, mood: String, instagram: String, linkedin: String, twitter: String, facebook: String) {
        saveBtn.isEnabled = false
        saveBtn.text = "Saving..."
        if (imageUri != null) {
            uploadImageToCloudinary(firstName, lastName, username, bio, mood, instagram, linkedin, twitter, facebook)
        } else {
            saveProfileData(firstName, lastName, username, bio, mood, instagram, linkedin, twitter, facebook, null)
        }
    }

    private fun uploadImageToCloudinary(firstName: String, lastName: String, username: String, bio: String, mood: String, instagram: String, linkedin: String, twitter: String, facebook: String) {
        // The whole image is read into memory on the calling thread before the request is built;
        // the !! calls throw if the uri cannot be opened.
        val inputStream = contentResolver.openInputStream(imageUri!!)
        val bytes = inputStream!!.use { it.readBytes() }
        // Multipart form with the image bytes under "file" plus an upload preset. The endpoint
        // answers with JSON whose secure_url becomes the new profile image URL.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "profile.jpg", bytes.toRequestBody("image/*".toMediaTypeOrNull()))
            .addFormDataPart("upload_preset", "YOUR_UPLOAD_PRESET")
            .build()

        val request = Request.Builder()
            .url("https://api.cloudinary.com/v1_1/YOUR_CLOUD_NAME/image/upload")
            .post(requestBody)
            .build()

        // A new client with 120 s connect, write and read timeouts is built for each upload.
        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        // enqueue runs the callbacks on an OkHttp worker thread, so every view change and the
        // Firestore write are posted back with runOnUiThread.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                runOnUiThread {
                    saveBtn.isEnabled = true
                    saveBtn.text = "Save Changes"
                    Toast.makeText(this@EditProfileActivity, "Our servers are experiencing high upload volume. Please try again in a few moments.", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // The body is read once here. A non-2xx status, a null body, bad JSON or a missing
                // secure_url all show the busy-server toast and re-enable the button.
                val resStr = response.body?.string()
                if (response.isSuccessful && resStr != null) {
                    try {
                        val json = JSONObject(resStr)
                        val downloadUrl = json.getString("secure_url")
                        runOnUiThread { saveProfileData(firstName, lastName, username, bio, mood, instagram, linkedin, twitter, facebook, downloadUrl) }
                    } catch (e: Exception) {
                        runOnUiThread {
                            saveBtn.isEnabled = true
                            saveBtn.text = "Save Changes"
                            Toast.makeText(this@EditProfileActivity, "Upload servers are currently busy. Please try again later.", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    runOnUiThread {
                        saveBtn.isEnabled = true
                        saveBtn.text = "Save Changes"
                        Toast.makeText(this@EditProfileActivity, "Upload servers are currently busy. Please try again later.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * update changes only the listed fields and fails if the users document does not exist.
     * profileImage is added only with a new URL, so saving without a new photo keeps the stored
     * image.
     */
    private fun saveProfileData(firstName: String, lastName: String, username: String, bio: String, mood: String, instagram: String, linkedin: String, twitter: String, facebook: String, imageUrl: String?) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        val userMap = hashMapOf(
            "firstName" to firstName,
            "lastName" to lastName,
            "username" to username,
            "bio" to bio,
            "mood" to mood,
            "instagram" to instagram,
            "linkedin" to linkedin,
            "twitter" to twitter,
            "facebook" to facebook
        )
        if (!imageUrl.isNullOrEmpty()) userMap["profileImage"] = imageUrl

        firestore.collection("users").document(uid).update(userMap)
            .addOnSuccessListener {
                // After the write succeeds, the cached entry for this uid is patched, or created
                // with User(uid), so the change is in memory without a refetch; the timestamp
                // records when it happened.
                UserCache.profileUpdateTimestamp = System.currentTimeMillis()
                val updatedUser = UserCache.globalUsers[uid] ?: User(uid)

                updatedUser.firstName = firstName
                updatedUser.lastName = lastName
                updatedUser.username = username
                updatedUser.bio = bio
                updatedUser.mood = mood
                updatedUser.instagram = instagram
                updatedUser.linkedin = linkedin
                updatedUser.twitter = twitter
                updatedUser.facebook = facebook
                // The cached image changes only with a new URL, matching what was written to
                // Firestore.
                if (imageUrl != null) {
                    updatedUser.profileImage = imageUrl
                }
                UserCache.globalUsers[uid] = updatedUser
                // Propagation to posts and comments is started but not awaited; finish() runs
                // right away and those writes carry on through their own listeners.
                updateGlobalUserData(uid, username, imageUrl)

                Toast.makeText(this, "Profile Updated", Toast.LENGTH_SHORT).show()
                finish()
            }
            .addOnFailureListener {
                // A failed write re-enables the button; an image already uploaded stays where it
                // was uploaded.
                saveBtn.isEnabled = true
                saveBtn.text = "Save Changes"
                Toast.makeText(this, "Sorry, there was a problem saving your profile.", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Copies the new username into every post the user wrote, and into every comment they wrote
     * across all comments subcollections along with profileImageUrl when there is a new image.
     * Query and commit failures are not reported back.
     */
    private fun updateGlobalUserData(uid: String, username: String, imageUrl: String?) {
        firestore.collection("posts").whereEqualTo("uid", uid).get().addOnSuccessListener { snaps ->
            var batch = firestore.batch()
            var count = 0
            for (doc in snaps) {
                batch.update(doc.reference, "username", username)
                // A batch is committed and replaced every 400 documents. For 950 posts, commits
                // happen after 400 and 800, and the last 150 go in the final commit below.
                count++
                if (count == 400) { batch.commit(); batch = firestore.batch(); count = 0 }
            }
            // Commits the partial last batch; with no posts, count stays 0 and nothing is
            // committed.
            if (count > 0) batch.commit()
        }

        firestore.collectionGroup("comments").whereEqualTo("uid", uid).get().addOnSuccessListener { snaps ->
            var batch = firestore.batch()
            var count = 0
            for (doc in snaps) {
                batch.update(doc.reference, "username", username)
                // Without a new image the comment keeps its old profileImageUrl.
                if (!imageUrl.isNullOrEmpty()) {
                    batch.update(doc.reference, "profileImageUrl", imageUrl)
                }
                count++
                if (count == 400) { batch.commit(); batch = firestore.batch(); count = 0 }
            }
            if (count > 0) batch.commit()
        }
    }

    /**
     * All three fields are trimmed before checking, so leading or trailing spaces never become
     * part of the new password.
     */
    private fun updatePassword() {
        val currentPass = currentPasswordEt.text.toString().trim()
        val newPass = newPasswordEt.text.toString().trim()
        val confirmPass = confirmPasswordEt.text.toString().trim()

        if (currentPass.isEmpty()) {
            currentPasswordLayout.error = "Enter your current password."
            currentPasswordEt.requestFocus()
            shakeButton(updatePasswordBtn)
            return
        }

        if (newPass.isEmpty()) {
            newPasswordLayout.error = "Enter a new password."
            newPasswordEt.requestFocus()
            shakeButton(updatePasswordBtn)
            return
        }

        // Lookaheads require a lowercase letter, an uppercase letter, a digit and one of
        // @#$%^&+=!, with eight or more characters in total. "Strong#99" passes; "strong#99" fails
        // for lacking an uppercase letter.
        val passwordRegex = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[@#$%^&+=!]).{8,}$"
        if (!newPass.matches(Regex(passwordRegex))) {
            newPasswordLayout.error = "Password must be 8+ characters with uppercase, number, and symbol."
            newPasswordEt.requestFocus()
            shakeButton(updatePasswordBtn)
            return
        }

        if (newPass != confirmPass) {
            confirmPasswordLayout.error = "Passwords do not match."
            confirmPasswordEt.requestFocus()
            shakeButton(updatePasswordBtn)
            return
        }

        // Firebase asks for a recent sign-in before a password change, so the typed current
        // password is turned into an email credential and re-authenticated first. With no user or
        // no email nothing happens.
        val user = FirebaseAuth.getInstance().currentUser

        if (user != null && user.email != null) {
            val credential = EmailAuthProvider.getCredential(user.email!!, currentPass)
            user.reauthenticate(credential)
                .addOnSuccessListener {
                    user.updatePassword(newPass)
                        .addOnSuccessListener {
                            Toast.makeText(this, "Password Updated Successfully", Toast.LENGTH_SHORT).show()
                            currentPasswordEt.text.clear()
                            newPasswordEt.text.clear()
                            confirmPasswordEt.text.clear()
                        }
                        .addOnFailureListener { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
                }
                .addOnFailureListener { Toast.makeText(this, "Your current password was incorrect. Please try again.", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Only the Delete button goes on, by closing this dialog and calling deleteAccount; Cancel
     * just closes it.
     */
    private fun showDeleteConfirmation() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_premium_alert, null)
        val titleTv = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val msgTv = dialogView.findViewById<TextView>(R.id.dialogMessage)
        val posBtn = dialogView.findViewById<Button>(R.id.positiveBtn)
        val negBtn = dialogView.findViewById<Button>(R.id.negativeBtn)

        titleTv.text = "Delete Account"
        msgTv.text = "Are you sure?\n\nDeleting your account will permanently remove your profile, posts, comments, likes, and all SnapGym data. This action cannot be undone."
        posBtn.text = "Delete"
        negBtn.text = "Cancel"

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        posBtn.setOnClickListener {
            dialog.dismiss()
            deleteAccount()
        }
        negBtn.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Wrapped in runOnUiThread because it is called from Firebase listeners as well as from click
     * handlers. The progress dialog cannot be cancelled by back or an outside touch.
     */
    private fun setDeleteLoadingState(isLoading: Boolean) {
        runOnUiThread {
            if (isLoading) {
                deleteAccountBtn.isEnabled = false
                deleteAccountBtn.text = "Deleting..."

                if (loadingDialog == null) {
                    val progressBar = ProgressBar(this)
                    progressBar.setPadding(0, 32, 0, 32)
                    progressBar.indeterminateTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#5C00F2"))

                    loadingDialog = AlertDialog.Builder(this)
                        .setTitle("Deleting Account")
                        .setMessage("Removing your data permanently. Please do not close the app. This may take a while if you have a lot of posts.")
                        .setView(progressBar)
                        .setCancelable(false)
                        .create()
                }
                loadingDialog?.show()
            } else {
                deleteAccountBtn.isEnabled = true
                deleteAccountBtn.text = "Delete My Account"
                loadingDialog?.dismiss()
            }
        }
    }

    private fun deleteAccount() {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) { Toast.makeText(this, "User not found.", Toast.LENGTH_SHORT).show(); return }

        val uid = user.uid
        // This uses the same index-1 provider check as onCreate. Accounts it marks as Google
        // re-authenticate by picking their Google account again instead of with a password, and
        // onActivityResult then removes the data.
        val isGoogleUser = user.providerData.getOrNull(1)?.providerId == "google.com"

        if (isGoogleUser) {
            // The ID token is requested for the app's web client ID so onActivityResult can
            // exchange it for a Firebase credential.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
            @Suppress("DEPRECATION")
            startActivityForResult(GoogleSignIn.getClient(this, gso).signInIntent, GOOGLE_REAUTH_REQUEST)
        } else {
            // Password accounts confirm in a second dialog. An empty entry shows an error and
            // keeps that dialog open.
            val dialogView = layoutInflater.inflate(R.layout.dialog_delete_account, null)
            val passwordInputLayout = dialogView.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.passwordInputLayout)
            val passwordEt = dialogView.findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.passwordEt)

            val posBtn = dialogView.findViewById<TextView>(R.id.positiveBtn)
            val negBtn = dialogView.findViewById<TextView>(R.id.negativeBtn)

            val dialog = AlertDialog.Builder(this).setView(dialogView).create()
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            posBtn.setOnClickListener {
                val enteredPassword = passwordEt.text.toString().trim()
                if (enteredPassword.isEmpty()) {
                    passwordInputLayout.error = "Enter your current password."
                    return@setOnClickListener
                }

                // Dismiss password dialog and show the loading progress dialog
                dialog.dismiss()
                setDeleteLoadingState(true)

                // user.email!! throws if the account has no email. A wrong password re-enables the
                // delete button and leaves all data in place.
                val credential = EmailAuthProvider.getCredential(user.email!!, enteredPassword)
                user.reauthenticate(credential).addOnSuccessListener {
                    performFullDataDeletion(user, uid)
                }.addOnFailureListener {
                    setDeleteLoadingState(false)
                    Toast.makeText(this, "Your current password was incorrect. Please try again.", Toast.LENGTH_SHORT).show()
                }
            }
            negBtn.setOnClickListener { dialog.dismiss() }
            dialog.show()
        }
    }

    /**
     * Only URLs containing cloudinary.com are sent, as the url form field, to the app's backend
     * for removal. Failures are ignored, and the response is closed to release the connection.
     */
    private fun deleteMediaFromCloudinary(mediaUrl: String) {
        if (mediaUrl.contains("cloudinary.com")) {
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            val formBody = okhttp3.FormBody.Builder().add("url", mediaUrl).build()
            val request = okhttp3.Request.Builder().url("https://backend.example/app_api/delete_cloudinary.php").post(formBody).build()

            client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {}
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) { response.close() }
            })
        }
    }

    /**
     * Two chains start together: the profile-image lookup, and the likes query, whose success
     * starts the comments step, then posts, then the follow, notification and profile steps. Each
     * step starts when the previous query returns, not when its deletes finish, since no delete or
     * update call here is awaited.
     */
    private fun performFullDataDeletion(user: FirebaseUser, uid: String) {

        // 1. Delete Profile Image from Cloudinary
        firestore.collection("users").document(uid).get().addOnSuccessListener { userDoc ->
            val profileImg = userDoc.getString("profileImage") ?: ""
            // This lookup runs apart from the chain below, so its result neither holds up nor
            // stops the other steps.
            if (profileImg.isNotEmpty()) deleteMediaFromCloudinary(profileImg)
        }

        // 2. Remove the user's likes from posts
        firestore.collection("posts").whereArrayContains("likedUsers", uid).get().addOnSuccessListener { likedPosts ->
            for (post in likedPosts) {
                // The count is decremented with FieldValue.increment, not from the value read, so a
                // like that lands meanwhile is kept. arrayRemove and the decrement go in one update
                // call, so each post changes both fields together.
                post.reference.update("likedUsers", FieldValue.arrayRemove(uid), "likes", FieldValue.increment(-1))
            }

            // 3. Remove Comments Globally
            firestore.collectionGroup("comments").whereEqualTo("uid", uid).get().addOnSuccessListener { comments ->
                for (comment in comments) {
                    // Deletes every comment this uid wrote under any post, including posts by
                    // other users.
                    comment.reference.delete()
                }

                // 4. Delete User's Posts and their specific comments
                firestore.collection("posts").whereEqualTo("uid", uid).get().addOnSuccessListener { posts ->
                    for (post in posts) {
                        // Both mediaUrls and imageUrl are read, so a post with either a list of
                        // files or a single image has its files removed.
                        val mediaUrls = post.get("mediaUrls") as? List<String> ?: emptyList()
                        for (url in mediaUrls) {
                            deleteMediaFromCloudinary(url)
                        }
                        val singleImage = post.getString("imageUrl") ?: ""
                        if (singleImage.isNotEmpty()) deleteMediaFromCloudinary(singleImage)

                        // Each post's own comments subcollection is fetched and deleted; the post
                        // delete below is sent without waiting for it.
                        post.reference.collection("comments").get().addOnSuccessListener { postComments ->
                            for (pc in postComments) { pc.reference.delete() }
                        }
                        // Deleting a Firestore document does not remove its subcollections, which
                        // is why the post's comments are deleted separately above.
                        post.reference.delete()
                    }

                    // 5. Clean up following and followers
                    firestore.collection("users").document(uid).collection("following").get().addOnSuccessListener { following ->
                        for (doc in following) {
                            // Each follow is stored on both sides: the followed user's followers
                            // entry for this uid is removed, then this user's own following entry.
                            firestore.collection("users").document(doc.id).collection("followers").document(uid).delete()
                            doc.reference.delete()
                        }
                    }
                    firestore.collection("users").document(uid).collection("followers").get().addOnSuccessListener { followers ->
                        for (doc in followers) {
                            // Mirror of the loop above: the follower's following entry for this
                            // uid goes, then this user's followers entry.
                            firestore.collection("users").document(doc.id).collection("following").document(uid).delete()
                            doc.reference.delete()
                        }
                    }

                    // 6. Clean up all Notifications
                    firestore.collectionGroup("notifications").whereEqualTo("senderUid", uid).get().addOnSuccessListener { notifs ->
                        for (notif in notifs) notif.reference.delete()
                    }
                    // Only this query gates the final steps; the following, followers and
                    // sender-notification deletes above run alongside it.
                    firestore.collection("users").document(uid).collection("notifications").get().addOnSuccessListener { notifs ->
                        for (notif in notifs) notif.reference.delete()

                        // 7. Finally delete user profile
                        firestore.collection("users").document(uid).delete().addOnSuccessListener {
                            // The Auth user is deleted last, after the profile document; if this
                            // fails, the Auth account remains while the Firestore data is already
                            // gone.
                            user.delete().addOnSuccessListener {

                                // CLEAR_TASK with NEW_TASK starts LoginActivity as the only
                                // activity, so back cannot return to screens of the deleted
                                // account.
                                FirebaseAuth.getInstance().signOut()
                                Toast.makeText(this, "Account Completely Deleted", Toast.LENGTH_SHORT).show()
                                val intent = Intent(this, LoginActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                                // The progress dialog is dismissed before finish so it does not
                                // outlive the activity window.
                                loadingDialog?.dismiss()
                                finish()

                            }.addOnFailureListener {
                                // Each failure listener in this chain clears the loading state and
                                // reports the error; deletes already sent are not undone.
                                setDeleteLoadingState(false)
                                Log.e("DeleteAccount", "Auth Error: ${it.message}")
                                Toast.makeText(this, "Auth Error: ${it.message}", Toast.LENGTH_LONG).show()
                            }
                        }.addOnFailureListener {
                            setDeleteLoadingState(false)
                            Log.e("DeleteAccount", "Profile Error: ${it.message}")
                            Toast.makeText(this, "Profile Error: ${it.message}", Toast.LENGTH_LONG).show()
                        }
                    }.addOnFailureListener {
                        setDeleteLoadingState(false)
                        Log.e("DeleteAccount", "Posts Error: ${it.message}")
                        Toast.makeText(this, "Posts Error: ${it.message}", Toast.LENGTH_LONG).show()
                    }
                }.addOnFailureListener {
                    setDeleteLoadingState(false)
                    Log.e("DeleteAccount", "Comments Error: ${it.message}")
                    // Show an alert so the missing index error is visible
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Firebase Index Required")
                        .setMessage("Error deleting comments:\n\n${it.message}\n\nPlease check your Android Studio Logcat for the clickable link to create this index.")
                        .setPositiveButton("OK", null)
                        .show()
                }
            }.addOnFailureListener {
                setDeleteLoadingState(false)
                Log.e("DeleteAccount", "Likes Error: ${it.message}")
                Toast.makeText(this, "Likes Error: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }.addOnFailureListener {
            setDeleteLoadingState(false)
            Log.e("DeleteAccount", "Likes Error: ${it.message}")
            Toast.makeText(this, "Likes Error: ${it.message}", Toast.LENGTH_LONG).show()
        }
    }
}
