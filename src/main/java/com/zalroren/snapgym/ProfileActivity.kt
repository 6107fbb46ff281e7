/*
 * Shows a user's profile, either the signed-in user's own or another user's picked by the "uid"
 * extra, and reveals it with a fade once the data has loaded behind a shimmer skeleton. onCreate
 * runs initViews, then setupButtons, then setupRecyclerView, then loadProfileData; later steps use
 * the views and the shared postList/adapter that earlier steps set up. loadProfileData fills the
 * header from the user document and hands off to fetchStats, which loads posts, followers and
 * following one after another and then calls stopShimmerAndShowData. For other users, following
 * and unfollowing write both sides of the relation in one batch, and follows and profile views
 * also write a notification document and send a push request over HTTP.
 */
package com.zalroren.snapgym

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zalroren.snapgym.utils.BottomNavHelper
import com.zalroren.snapgym.utils.FormatHelper

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ProfileActivity : BaseActivity() {
    
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * Read once when the activity is constructed; it is an empty string when nobody is signed in,
     * which onCreate catches and redirects before the value is used.
     */
    private val currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    /**
     * Set in onCreate; comparing it with currentUid switches between own-profile mode
     * (edit/logout) and visitor mode (follow button, private lists).
     */
    private var profileUid = ""
    
    /**
     * The shimmer, skeleton and content views work together: the skeleton shows while data loads,
     * and stopShimmerAndShowData swaps it for the content exactly once.
     */
    private lateinit var shimmerContainer: com.facebook.shimmer.ShimmerFrameLayout
    private lateinit var profileContentLayout: NestedScrollView
    private lateinit var skeletonLayout: android.widget.LinearLayout
    /**
     * Filled from the followers subcollection size in fetchStats, then adjusted locally by
     * follow/unfollow so the counter changes without a refetch.
     */
    private var currentFollowersCount: Int = 0
    
    private lateinit var topBarUsernameTv: TextView
    private lateinit var topBarMenuBtn: ImageView
    
    private lateinit var profileImage: ImageView
    private lateinit var postsCountTv: TextView
    private lateinit var followersCountTv: TextView
    private lateinit var followingCountTv: TextView
    private lateinit var fullNameTv: TextView
    private lateinit var usernameTv: TextView
    private lateinit var profileStreakTv: TextView
    
    private lateinit var editProfileBtn: Button
    private lateinit var logoutBtn: Button
    private lateinit var followProfileBtn: Button
    
    private lateinit var bioTv: TextView
    private lateinit var moodTv: TextView
    private lateinit var bioContainerLayout: android.widget.LinearLayout
    private lateinit var moodContainerLayout: android.widget.LinearLayout
    
    private lateinit var socialLinksContainer: android.widget.LinearLayout
    private lateinit var instagramBtn: ImageView
    private lateinit var linkedinBtn: ImageView
    private lateinit var twitterBtn: ImageView
    private lateinit var facebookBtn: ImageView
    
    private lateinit var statFollowersLayout: android.widget.LinearLayout
    private lateinit var statFollowingLayout: android.widget.LinearLayout
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: GalleryAdapter
    /**
     * The same list instance is handed to GalleryAdapter, so it is only cleared and refilled,
     * never reassigned; a new list would leave the adapter showing the old one.
     */
    private lateinit var postList: ArrayList<Post>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a signed-in user, this sends the user to login and clears the task so Back
        // cannot return here; returning before setContentView keeps the lateinit views untouched,
        // and Android skips onResume/onPause when finish is called in onCreate.
        if (FirebaseAuth.getInstance().currentUser == null) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return
        }
        setContentView(R.layout.activity_profile)
        supportActionBar?.hide()

        // With no extra, the screen shows the signed-in user's own profile; for example, opening
        // it from the bottom nav gives profileUid == currentUid.
        profileUid = intent.getStringExtra("uid") ?: currentUid

        // The order matters: setupButtons and setupRecyclerView use views bound by initViews, and
        // loadProfileData reaches fetchStats, which needs postList and adapter.
        initViews()
        setupButtons()
        setupRecyclerView()

        shimmerContainer.startShimmer()
        skeletonLayout.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the content laid out, so the later fade-in does not
        // change the layout size.
        profileContentLayout.visibility = View.INVISIBLE

        loadProfileData()
        // Called only here and not in onResume, so coming back to the screen does not record a
        // second view.
        recordProfileView(profileUid)
    }

    override fun onResume() {
        super.onResume()
        // The same sign-in guard also runs on each return to the foreground, which covers a
        // sign-out that happened while this screen was stopped.
        if (FirebaseAuth.getInstance().currentUser == null) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags =
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return
        }
        // The skeleton comes back only if the content has never been revealed; after the first
        // reveal, a reload updates the visible views in place without flashing the skeleton.
        if (profileContentLayout.visibility != View.VISIBLE) {
            shimmerContainer.startShimmer()
            skeletonLayout.visibility = View.VISIBLE
            profileContentLayout.visibility = View.INVISIBLE
        }
        // Reloads on every return to the foreground, including after coming back from
        // EditProfileActivity, so the header reflects the current user document.
        loadProfileData()
    }

    override fun onPause() {
        // Stops the animation while the screen is not visible; onResume restarts it only when
        // content is still hidden.
        shimmerContainer.stopShimmer()
        super.onPause()
    }

    /**
     * Binds every view field by id and must run after setContentView, or findViewById returns null
     * for these lateinit fields.
     */
    private fun initViews() {
        shimmerContainer = findViewById(R.id.shimmer_view_container)
        profileContentLayout = findViewById(R.id.profile_content_layout)
        skeletonLayout = findViewById(R.id.skeleton_layout)
        
        topBarUsernameTv = findViewById(R.id.topBarUsernameTv)
        topBarMenuBtn = findViewById(R.id.topBarMenuBtn)
        
        profileImage = findViewById(R.id.profileImage)
        postsCountTv = findViewById(R.id.postsCountTv)
        followersCountTv = findViewById(R.id.followersCountTv)
        followingCountTv = findViewById(R.id.followingCountTv)
        fullNameTv = findViewById(R.id.fullNameTv)
        usernameTv = findViewById(R.id.usernameTv)
        profileStreakTv = findViewById(R.id.profileStreakTv)
        editProfileBtn = findViewById(R.id.editProfileBtn)
        logoutBtn = findViewById(R.id.logoutBtn)
        followProfileBtn = findViewById(R.id.followProfileBtn)
        
        bioTv = findViewById(R.id.bioTv)
        moodTv = findViewById(R.id.moodTv)
        bioContainerLayout = findViewById(R.id.bioContainerLayout)
        moodContainerLayout = findViewById(R.id.moodContainerLayout)
        
        socialLinksContainer = findViewById(R.id.socialLinksContainer)
        instagramBtn = findViewById(R.id.instagramBtn)
        linkedinBtn = findViewById(R.id.linkedinBtn)
        twitterBtn = findViewById(R.id.twitterBtn)
        BottomNavHelper.setupBottomNav(this, -1)
        facebookBtn = findViewById(R.id.facebookBtn)
        
        statFollowersLayout = findViewById(R.id.statFollowersLayout)
        statFollowingLayout = findViewById(R.id.statFollowingLayout)
        recyclerView = findViewById(R.id.recyclerView)
    }

    private fun setupButtons() {
        // Own profile shows logout and edit; any other profile shows only the follow button, whose
        // label and action are set asynchronously.
        if (profileUid == currentUid) {
            logoutBtn.visibility = View.VISIBLE
            editProfileBtn.visibility = View.VISIBLE
            followProfileBtn.visibility = View.GONE
        } else {
            logoutBtn.visibility = View.GONE
            editProfileBtn.visibility = View.GONE
            followProfileBtn.visibility = View.VISIBLE
            // Until this Firestore read returns, the follow button keeps its layout defaults and
            // has no click listener.
            checkIfFollowingAndSetupButton()
        }

        editProfileBtn.setOnClickListener { 
            startActivity(Intent(this, EditProfileActivity::class.java)) 
        }

        // Logout runs in a fixed order: clear the stored fcmToken field, delete the FCM token,
        // sign out of Firebase, sign out of the Google client, then open LoginActivity with a
        // cleared task.
        logoutBtn.setOnClickListener { 
            android.app.AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Logout") { _, _ ->
                    val uid = FirebaseAuth.getInstance().currentUser?.uid
                    // Wrapped in a lambda so both the uid and no-uid branches share the same
                    // sign-out chain; each step uses a complete listener, so a failed step still
                    // moves on to the next.
                    val performLogout = {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener {
                FirebaseAuth.getInstance().signOut()
                val gso = com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder(
                    com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN
                ).requestIdToken(getString(R.string.default_web_client_id)).build()
                
                com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, gso).signOut().addOnCompleteListener {
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }
            }
                    }
                    // With no signed-in uid there is no user document to update, so the chain
                    // starts straight at the token deletion.
                    if (uid != null) {
                        firestore.collection("users").document(uid)
                            .update("fcmToken", "")
                            .addOnCompleteListener {
                                // onComplete fires on failure as well as success, so a failed
                                // field update does not block logging out.
                                performLogout()
                            }
                    } else {
                        performLogout()
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Both stat areas route through handleFollowStatClick, which allows the list only on the
        // user's own profile.
        statFollowersLayout.setOnClickListener {
            handleFollowStatClick("followers")
        }

        statFollowingLayout.setOnClickListener {
            handleFollowStatClick("following")
        }
    }

    private fun setupRecyclerView() {
        // Two columns, vertical, with items of uneven height packed into whichever column is
        // shorter.
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        postList = ArrayList()
        adapter = GalleryAdapter(postList)
        recyclerView.adapter = adapter
    }

    /**
     * Each optional field hides its view when missing or empty, so a sparse profile shows no blank
     * rows; success continues to fetchStats, and failure reveals the content as it stands.
     */
    private fun loadProfileData() {
        firestore.collection("users").document(profileUid).get()
            .addOnSuccessListener { userDoc ->
                // Glide refuses a load for a screen already left
                if (isDestroyed) return@addOnSuccessListener
                val firstName = userDoc.getString("firstName") ?: ""
                val lastName = userDoc.getString("lastName") ?: ""
                // Trimming removes the joining space when one part is missing; a first name alone
                // such as "Sam" gives "Sam", and two empty parts give "", which hides the view.
                val fullName = "$firstName $lastName".trim()
                
                if (fullName.isNotEmpty()) {
                    fullNameTv.text = fullName
                    fullNameTv.visibility = View.VISIBLE
                } else {
                    fullNameTv.visibility = View.GONE
                }

                val username = userDoc.getString("username") ?: ""
                if (username.isNotEmpty()) {
                    usernameTv.text = "@$username"
                    // The top bar title changes only when a username exists; otherwise it keeps
                    // its previous text.
                    topBarUsernameTv.text = username
                    usernameTv.visibility = View.VISIBLE
                } else {
                    usernameTv.visibility = View.GONE
                }

                // Firestore returns whole numbers as Long; a missing field or 0 hides the streak
                // line.
                val streak = userDoc.getLong("currentStreak")?.toInt() ?: 0
                if (streak > 0) {
                    profileStreakTv.visibility = View.VISIBLE
                    profileStreakTv.text = "🔥 $streak Day Streak"
                } else {
                    profileStreakTv.visibility = View.GONE
                }

                val imageUrl = userDoc.getString("profileImage")
                if (!imageUrl.isNullOrEmpty()) {
                    // Both branches circle-crop, so the placeholder avatar matches the shape of a
                    // real photo.
                    Glide.with(this).load(imageUrl).circleCrop().into(profileImage)
                } else {
                    Glide.with(this).load(R.drawable.ic_default_profile_avatar).circleCrop().into(profileImage)
                }
                
                // Re-set on every load, so the tap uses the latest imageUrl; with no URL,
                // showImagePopup returns at once and tapping the default avatar does nothing.
                profileImage.setOnClickListener {
                    showImagePopup(imageUrl)
                }

                // Bio and Mood logic
                val bio = userDoc.getString("bio") ?: ""
                val mood = userDoc.getString("mood") ?: ""
                
                if (bio.isNotEmpty()) {
                    bioTv.text = bio
                    bioContainerLayout.visibility = View.VISIBLE
                } else {
                    bioContainerLayout.visibility = View.GONE
                }
                
                if (mood.isNotEmpty()) {
                    moodTv.text = mood
                    moodContainerLayout.visibility = View.VISIBLE
                } else {
                    moodContainerLayout.visibility = View.GONE
                }

                // Social Links Display Logic
                val insta = userDoc.getString("instagram") ?: ""
                val linkedin = userDoc.getString("linkedin") ?: ""
                val twit = userDoc.getString("twitter") ?: ""
                val fb = userDoc.getString("facebook") ?: ""

                // The row appears if any one of the four links is set; setupSocialBtn then shows
                // or hides each icon on its own.
                if (insta.isNotEmpty() || linkedin.isNotEmpty() || twit.isNotEmpty() || fb.isNotEmpty()) {
                    socialLinksContainer.visibility = View.VISIBLE
                    setupSocialBtn(instagramBtn, insta)
                    setupSocialBtn(linkedinBtn, linkedin)
                    setupSocialBtn(twitterBtn, twit)
                    setupSocialBtn(facebookBtn, fb)
                } else {
                    socialLinksContainer.visibility = View.GONE
                }

                // The content stays hidden until fetchStats finishes its chain.
                fetchStats()
            }.addOnFailureListener {
                // On failure the skeleton is still replaced, so the screen never stays stuck on
                // the shimmer.
                stopShimmerAndShowData()
            }
    }

    /**
     * Runs three reads in sequence (posts, then followers, then following), each starting only
     * after the one before succeeds; the content is revealed after the last read or at the first
     * failure, so counts that were not reached keep their earlier text.
     */
    private fun fetchStats() {
        firestore.collection("posts").whereEqualTo("uid", profileUid).get()
            .addOnSuccessListener { snaps ->
                postList.clear()
                for (doc in snaps) {
                    val post = doc.toObject(Post::class.java)
                    // The document id is not one of the stored fields, so it is copied onto the
                    // post by hand.
                    post.postId = doc.id
                    postList.add(post)
                }
                // Reverses the order the query returned; the query itself sets no orderBy.
                postList.reverse()
                postsCountTv.text = FormatHelper.formatCount(postList.size)
                adapter.notifyDataSetChanged()

                firestore.collection("users").document(profileUid).collection("followers").get()
                    .addOnSuccessListener { followersSnaps ->
                        currentFollowersCount = followersSnaps.size()
                        followersCountTv.text = FormatHelper.formatCount(currentFollowersCount)
                        
                        firestore.collection("users").document(profileUid).collection("following").get()
                            .addOnSuccessListener { followingSnaps -> 
                                followingCountTv.text = FormatHelper.formatCount(followingSnaps.size())
                                stopShimmerAndShowData()
                            }
                            .addOnFailureListener { stopShimmerAndShowData() }
                    }
                    .addOnFailureListener { stopShimmerAndShowData() }
            }
            .addOnFailureListener { stopShimmerAndShowData() }
    }

    /**
     * Safe to call more than once: the fade runs only while the skeleton is still visible, so
     * later reloads just stop the shimmer.
     */
    private fun stopShimmerAndShowData() {
        shimmerContainer.stopShimmer()
        shimmerContainer.hideShimmer()
        if (skeletonLayout.visibility == View.VISIBLE) {
            skeletonLayout.visibility = View.GONE
            profileContentLayout.alpha = 0f
            profileContentLayout.visibility = View.VISIBLE
            // The content fades from 0 to 1 over 300 ms; setListener(null) clears any listener
            // left on this view's animator.
            profileContentLayout.animate().alpha(1f).setDuration(300).setListener(null)
        }
    }

    /**
     * An empty string hides the icon; any other value is parsed as a URI and opened with
     * ACTION_VIEW.
     */
    private fun setupSocialBtn(btn: ImageView, url: String) {
        if (url.isNotEmpty()) {
            btn.visibility = View.VISIBLE
            btn.setOnClickListener {
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(browserIntent)
                } catch (e: Exception) {
                    // startActivity throws when no installed app can handle the URI; the catch
                    // turns that into a toast instead of a crash.
                    Toast.makeText(this, "Could not open link", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            btn.visibility = View.GONE
        }
    }

    /**
     * A missing or empty URL returns before any dialog is built; otherwise a full-screen viewer
     * opens, with pinch zoom from PhotoView, and tapping the root closes it.
     */
    private fun showImagePopup(imageUrl: String?) {
        if (imageUrl.isNullOrEmpty()) return
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(R.layout.layout_image_viewer)

        val photoView = dialog.findViewById<PhotoView>(R.id.photoView)
        val viewerRoot = dialog.findViewById<RelativeLayout>(R.id.viewerRoot)

        Glide.with(this).load(imageUrl).into(photoView)

        viewerRoot.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Following is true when a document keyed by profileUid exists in the current user's following
     * subcollection; each call replaces the click listener, so the button toggles between the
     * follow and unfollow actions.
     */
    private fun checkIfFollowingAndSetupButton() {
        firestore.collection("users").document(currentUid).collection("following").document(profileUid)
            .get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    followProfileBtn.text = "Following"
                    followProfileBtn.backgroundTintList = android.content.res.ColorStateList.valueOf(
                        androidx.core.content.ContextCompat.getColor(this, R.color.bg_surface_variant)
                    )
                    followProfileBtn.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.text_primary))
                    // Unfollowing asks for confirmation, while following happens right away in the
                    // else branch.
                    followProfileBtn.setOnClickListener {
                        android.app.AlertDialog.Builder(this)
                            .setTitle("Unfollow user?")
                            .setMessage("Are you sure you want to unfollow this user?")
                            .setPositiveButton("Unfollow") { _, _ -> executeUnfollow() }
                            .setNegativeButton("Cancel", null)
                            .show()
                    }
                } else {
                    followProfileBtn.text = "Follow"
                    followProfileBtn.backgroundTintList = android.content.res.ColorStateList.valueOf(
                        android.graphics.Color.parseColor("#5C00F2")
                    )
                    followProfileBtn.setTextColor(android.graphics.Color.WHITE)
                    followProfileBtn.setOnClickListener {
                        executeFollow()
                    }
                }
            }
    }

    /**
     * The two mirror documents are committed in one batch, so a follow never exists on one side
     * only; the timestamp is the device clock in milliseconds.
     */
    private fun executeFollow() {
        val batch = firestore.batch()
        val followingRef = firestore.collection("users").document(currentUid).collection("following").document(profileUid)
        val followersRef = firestore.collection("users").document(profileUid).collection("followers").document(currentUid)
        
        batch.set(followingRef, mapOf("timestamp" to System.currentTimeMillis()))
        batch.set(followersRef, mapOf("timestamp" to System.currentTimeMillis()))

        // Disabled during the commit so a double tap cannot start a second batch.
        followProfileBtn.isEnabled = false
        batch.commit().addOnSuccessListener {
            followProfileBtn.isEnabled = true
            Toast.makeText(this, "Following!", Toast.LENGTH_SHORT).show()
            // Example: a shown count of 12 becomes 13 locally; the true count is read again on the
            // next loadProfileData.
            currentFollowersCount++
            followersCountTv.text = FormatHelper.formatCount(currentFollowersCount)
            checkIfFollowingAndSetupButton()
            // The notification is sent only after the follow has been committed.
            sendFollowNotification()
        }.addOnFailureListener {
            followProfileBtn.isEnabled = true
        }
    }

    /**
     * Deletes the same pair of documents that executeFollow writes, again in one batch.
     */
    private fun executeUnfollow() {
        val batch = firestore.batch()
        val followingRef = firestore.collection("users").document(currentUid).collection("following").document(profileUid)
        val followersRef = firestore.collection("users").document(profileUid).collection("followers").document(currentUid)
        
        batch.delete(followingRef)
        batch.delete(followersRef)

        followProfileBtn.isEnabled = false
        batch.commit().addOnSuccessListener {
            followProfileBtn.isEnabled = true
            // The guard keeps the shown count from going below zero, for example when it was
            // loaded as 0.
            if (currentFollowersCount > 0) {
                currentFollowersCount--
                followersCountTv.text = FormatHelper.formatCount(currentFollowersCount)
            }
            checkIfFollowingAndSetupButton()
        }.addOnFailureListener {
            followProfileBtn.isEnabled = true
        }
    }

    /**
     * Lists can be opened only on the user's own profile; for another profile, "followers"
     * produces the toast "Followers list is private."
     */
    private fun handleFollowStatClick(type: String) {
        if (profileUid != currentUid) {
            Toast.makeText(this, "${type.replaceFirstChar { it.uppercase() }} list is private.", Toast.LENGTH_SHORT).show()
            return
        }
        showFollowListBottomSheet(type)
    }

    /**
     * The type string is used both as the sheet title and as the subcollection name, so only
     * "followers" and "following" reach here.
     */
    private fun showFollowListBottomSheet(type: String) {
        val bottomSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_users, null)
        bottomSheet.setContentView(view)

        val titleTv = view.findViewById<TextView>(R.id.bottomSheetTitle)
        // These locals shadow the recyclerView and adapter fields; the sheet gets its own list and
        // adapter.
        val recyclerView = view.findViewById<RecyclerView>(R.id.usersRecyclerView)
        titleTv.text = type.replaceFirstChar { it.uppercase() }
        recyclerView.layoutManager = LinearLayoutManager(this)

        val usersList = ArrayList<User>()
        val adapter = UserAdapter(usersList)
        recyclerView.adapter = adapter

        // Document ids in the subcollection are other users' uids, the way executeFollow writes
        // them, so each id is looked up in users.
        firestore.collection("users").document(profileUid).collection(type).get()
            .addOnSuccessListener { snaps ->
                if (!snaps.isEmpty) {
                    for (doc in snaps) {
                        // Each user is fetched on its own and appended when it arrives, so the
                        // list order follows reply order; a missing user document gives null and
                        // is skipped.
                        firestore.collection("users").document(doc.id).get()
                            .addOnSuccessListener { userDoc ->
                                val user = userDoc.toObject(User::class.java)
                                if (user != null) {
                                    user.uid = userDoc.id
                                    usersList.add(user)
                                    adapter.notifyDataSetChanged()
                                }
                            }
                    }
                }
            }
        // Shown at once, with rows filling in as the reads complete; an empty subcollection leaves
        // the list blank.
        bottomSheet.show()
    }

    /**
     * Writes a "profile_view" notification under the viewed user with a generated id, and only
     * after that write succeeds tries a push; viewing one's own profile records nothing.
     */
    private fun recordProfileView(profileUid: String) {
        if (currentUid == profileUid) return
        
        val visitDoc = firestore.collection("users").document(profileUid).collection("notifications").document()
        val notification = Notification(
            visitDoc.id,
            "profile_view",
            currentUid,
            profileUid,
            "",
            "",
            System.currentTimeMillis(),
            false,
            ArrayList<String>()
        )
        
        visitDoc.set(notification).addOnSuccessListener {
            firestore.collection("users").document(profileUid).get().addOnSuccessListener { receiverDoc ->
                val targetFcmToken = receiverDoc.getString("fcmToken") ?: ""
                // A push goes out only if the receiver has a stored token; logout clears that
                // field, so signed-out users get the notification document but no push.
                if (targetFcmToken.isNotEmpty()) {
                    firestore.collection("users").document(currentUid).get().addOnSuccessListener { senderDoc ->
                        val firstName = senderDoc.getString("firstName") ?: ""
                        val lastName = senderDoc.getString("lastName") ?: ""
                        val senderUsername = senderDoc.getString("username") ?: "Someone"
                        // A full name takes priority; with both name parts empty, the username is
                        // used, or "Someone" if that is missing too; a first name alone is trimmed
                        // of the joining space.
                        val finalSenderName = if (firstName.isEmpty() && lastName.isEmpty()) senderUsername else "$firstName $lastName".trim()
                        
                        val actualBodyText = "$finalSenderName viewed your profile."
                        sendPushNotificationViaCpanel(targetFcmToken, "SnapGym", actualBodyText, "profile_view", "", currentUid)
                    }
                }
            }
        }
    }

    /**
     * Follows the same flow as recordProfileView with type "follow"; it also returns when
     * currentUid is empty, so no notification is written with a blank sender.
     */
    private fun sendFollowNotification() {
        if (currentUid.isEmpty() || profileUid == currentUid) return
        
        val followDoc = firestore.collection("users").document(profileUid).collection("notifications").document()
        val notification = Notification(
            followDoc.id,
            "follow",
            currentUid,
            profileUid,
            "",
            "",
            System.currentTimeMillis(),
            false,
            ArrayList<String>()
        )
        // The push depends on the notification document write succeeding first; if any later read
        // fails, the chain just stops.
        followDoc.set(notification).addOnSuccessListener {
            firestore.collection("users").document(profileUid).get().addOnSuccessListener { receiverDoc ->
                val targetFcmToken = receiverDoc.getString("fcmToken") ?: ""
                if (targetFcmToken.isNotEmpty()) {
                    firestore.collection("users").document(currentUid).get().addOnSuccessListener { senderDoc ->
                        val firstName = senderDoc.getString("firstName") ?: ""
                        val lastName = senderDoc.getString("lastName") ?: ""
                        val senderUsername = senderDoc.getString("username") ?: "Someone"
                        val finalSenderName = if (firstName.isEmpty() && lastName.isEmpty()) senderUsername else "$firstName $lastName".trim()
                        
                        val actualBodyText = "$finalSenderName started following you."
                        sendPushNotificationViaCpanel(targetFcmToken, "SnapGym", actualBodyText, "follow", "", currentUid)
                    }
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher in GlobalScope, so the request is not tied to this activity and
     * continues after it finishes; errors are only printed, and the caller never learns the
     * result.
     */
    private fun sendPushNotificationViaCpanel(targetFcmToken: String, title: String, body: String, type: String, postId: String, senderUid: String) {
        GlobalScope.launch(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("https://push-server.example/snapgym_api/send_notification.php")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                // Each value is URL-encoded as UTF-8, so spaces and symbols in the body cannot
                // break the form fields; for example, "Sam viewed your profile." is sent as
                // "Sam+viewed+your+profile.".
                val postData = "token=" + java.net.URLEncoder.encode(targetFcmToken, "UTF-8") +
                               "&title=" + java.net.URLEncoder.encode(title, "UTF-8") +
                               "&body=" + java.net.URLEncoder.encode(body, "UTF-8") +
                               "&type=" + java.net.URLEncoder.encode(type, "UTF-8") +
                               "&postId=" + java.net.URLEncoder.encode(postId, "UTF-8") +
                               "&senderUid=" + java.net.URLEncoder.encode(senderUid, "UTF-8")
                
                // The writer closes the output stream after flushing, which finishes the request
                // body.
                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(postData)
                    writer.flush()
                }
                
                // Reading the response code makes the connection send the request and wait for the
                // reply; the value itself is discarded.
                conn.responseCode
            } catch (e: Exception) { e.printStackTrace() } finally { conn?.disconnect() }
        }
    }
}
