/*
 * Shows the signed-in user's post feed, a user search and a profile menu, and sends signed-out
 * users to the login screen. Following IDs are read first; then posts come from Firestore
 * newest-first in pages of POSTS_PER_PAGE, filtered by privacy and tab, ranked per page and
 * appended to postList. A lastVisiblePost cursor pages the feed, isLoadingFeed allows one request
 * at a time, and refreshCount marks answers to stale requests so they are dropped. Scroll
 * callbacks page the feed and play or pause video in the attached rows. A live unread-notification
 * badge and the top-bar avatar are kept up to date alongside.
 */
package com.zalroren.snapgym

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.zalroren.snapgym.utils.BottomNavHelper
import com.zalroren.snapgym.utils.LanguageHelper
import com.zalroren.snapgym.utils.MediaPagerAdapter
import com.zalroren.snapgym.utils.ThemeHelper
import kotlin.random.Random

class FeedActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var usersRecyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var searchEt: EditText
    private lateinit var topProfilePicBtn: ImageView
    private lateinit var shimmerContainer: ShimmerFrameLayout
    private lateinit var forYouTab: View
    private lateinit var forYouTabText: TextView
    private lateinit var forYouTabIndicator: View
    private lateinit var followingTab: TextView
    private lateinit var feedStatusTv: TextView

    /**
     * Rows shown by PostAdapter, in display order; it is cleared on every first-batch load and
     * only appended to by later pages, except for single-post patches in onResume.
     */
    private lateinit var postList: ArrayList<Post>
    private lateinit var userList: ArrayList<User>
    /**
     * Search results, rebuilt from userList on each keystroke; this is the list UserAdapter was
     * built with.
     */
    private lateinit var filteredUsers: ArrayList<User>

    private var adapter: PostAdapter? = null
    private var userAdapter: UserAdapter? = null

    // We will load your following list here to decide which posts deserve priority placement
    private val myFollowingList = ArrayList<String>()

    // PAGINATION STATE MANAGEMENT
    private var lastVisiblePost: DocumentSnapshot? = null
    /**
     * Shared Firestore instance used by every read and write here.
     */
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * Set when a page returns fewer than POSTS_PER_PAGE documents or none; paging stops until a
     * refresh or tab switch resets it.
     */
    private var isLastItemReached = false
    /**
     * Generation counter: each reset bumps it, and loadFeedPage compares the value it captured at
     * request time, so any page answer from an older generation is ignored.
     */
    private var refreshCount: Int = 0
    /**
     * Set only when the user starts dragging and cleared when a page load is triggered, so one
     * drag asks for at most one page from onScrolled.
     */
    private var isScrolling = false

    private lateinit var unreadBadge: View
    /**
     * Live listener on unread notifications; removed in onDestroy so it stops updating the badge.
     */
    private var badgeListener: ListenerRegistration? = null
    /**
     * Chooses both the filter in shouldShowPost and the ordering used for each page.
     */
    private var selectedFeedMode = FeedMode.FOR_YOU
    /**
     * True while a posts query is in flight; loadFeedPage refuses to start a second one.
     */
    private var isLoadingFeed = false
    /**
     * Counts extra pages fetched while filling the first screen; reset to 0 in
     * loadFirstBatchOfPosts.
     */
    private var initialScanBatches = 0

    /**
     * POSTS_PER_PAGE is both the query limit and the test for the end: a page with fewer documents
     * than this marks the feed as finished.
     */
    companion object {
        // Adjust this scanning window safely depending on how many items you want to lazy load at once
        private const val POSTS_PER_PAGE: Long = 40
    }

    /**
     * The first load keeps fetching pages until at least this many posts pass the filters, or
     * until the feed ends or MAX_INITIAL_SCAN_BATCHES extra pages have been used.
     */
    private val MIN_INITIAL_POSTS = 12
    /**
     * With one first page plus up to 6 extra pages of 40, the first load reads at most 7 pages,
     * 280 documents.
     */
    private val MAX_INITIAL_SCAN_BATCHES = 6

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a signed-in user no view is inflated, so every lateinit view stays unset;
        // onDestroy checks recyclerView.isInitialized for this case.
        if (FirebaseAuth.getInstance().currentUser == null) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
            return
        }

        setContentView(R.layout.activity_feed)
        supportActionBar?.hide()
        askNotificationPermission()
        updateDeviceToken()

        // Notification channels exist only from Android 8.0; registering the same channel ID again
        // on later launches keeps the existing channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channelId = "snapgym_main_channel"
            val channelName = "SnapGym Notifications"
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            val channel = android.app.NotificationChannel(channelId, channelName, android.app.NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        recyclerView = findViewById(R.id.recyclerView)
        usersRecyclerView = findViewById(R.id.usersRecyclerView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        searchEt = findViewById(R.id.searchEt)
        topProfilePicBtn = findViewById<ImageView>(R.id.topProfilePicBtn)
        shimmerContainer = findViewById(R.id.shimmer_view_container)
        val notificationBellBtn = findViewById<ImageView>(R.id.notificationBellBtn)
        unreadBadge = findViewById(R.id.unreadBadge)
        checkForUnreadNotifications()
        BottomNavHelper.setupBottomNav(this, 0)

        forYouTab = findViewById(R.id.forYouTab)
        forYouTabText = findViewById(R.id.forYouTabText)
        forYouTabIndicator = findViewById(R.id.forYouTabIndicator)
        followingTab = findViewById(R.id.followingTab)
        feedStatusTv = findViewById(R.id.feedStatusTv)

        // Both tabs go through selectFeedMode, which ignores a tap on the tab already selected.
        forYouTab.setOnClickListener { selectFeedMode(FeedMode.FOR_YOU) }
        followingTab.setOnClickListener { selectFeedMode(FeedMode.FOLLOWING) }
        updateFeedTabUi()

        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        usersRecyclerView.layoutManager = LinearLayoutManager(this)

        postList = ArrayList()
        userList = ArrayList()
        filteredUsers = ArrayList()

        // The same myFollowingList instance is handed to PostAdapter at creation, so it must not
        // be replaced with a new list later.
        adapter = PostAdapter(postList, myFollowingList)
        userAdapter = UserAdapter(filteredUsers)

        recyclerView.adapter = adapter
        usersRecyclerView.adapter = userAdapter

        // Loads following IDs, then the first posts page; loadUsers runs in parallel and only
        // fills the search source.
        fetchFollowingAndLoadFeed()
        loadUsers()

        // Idle plays the video of the top visible row; a drag pauses every attached player and
        // arms one page load.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> playVisibleVideo()
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        isScrolling = true
                        pauseAllVideos()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                if (isScrolling && !isLastItemReached) {
                    // Fires when the last adapter position is on screen, e.g. 5 visible rows
                    // starting at 35 of 40 gives 40 >= 40 and loads the next page.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                        // findFirstVisibleItemPosition returns a negative NO_POSITION when nothing
                        // is laid out, so no page load is attempted then.
                        if (firstVisibleItemPosition >= 0) {
                            // Cleared before loading so further onScrolled calls in the same drag
                            // do not queue more requests.
                            isScrolling = false
                            loadNextBatchOfPosts()
                        }
                    }
                }
            }
        })

        notificationBellBtn.setOnClickListener {
            startActivity(Intent(this, NotificationActivity::class.java))
        }

        // Builds a fresh bottom sheet on every tap; each menu entry dismisses it before acting.
        topProfilePicBtn.setOnClickListener {
            val bottomSheet = com.google.android.material.bottomsheet.BottomSheetDialog(this)
            val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_profile_menu, null)
            bottomSheet.setContentView(sheetView)

            sheetView.findViewById<android.widget.LinearLayout>(R.id.menuMyProfile).setOnClickListener {
                bottomSheet.dismiss()
                startActivity(Intent(this, ProfileActivity::class.java))
            }

            val modeSwitch = sheetView.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.modeSwitch)
            modeSwitch.isChecked = ThemeHelper.isDarkModeEnabled(this)
            // Setting isChecked programmatically also fires this listener, so tapping the menuMode
            // row below applies the theme through the same path.
            modeSwitch.setOnCheckedChangeListener { _, isChecked ->
                bottomSheet.dismiss()
                ThemeHelper.setDarkMode(this, isChecked)
            }
            sheetView.findViewById<android.widget.LinearLayout>(R.id.menuMode).setOnClickListener {
                modeSwitch.isChecked = !modeSwitch.isChecked
            }

            sheetView.findViewById<android.widget.LinearLayout>(R.id.menuLanguage).setOnClickListener {
                bottomSheet.dismiss()
                LanguageHelper.showLanguageDialog(this)
            }

            sheetView.findViewById<android.widget.LinearLayout>(R.id.menuAbout).setOnClickListener {
                bottomSheet.dismiss()
                val intent = Intent(this, LegalActivity::class.java)
                intent.putExtra("LEGAL_TYPE", "ABOUT")
                startActivity(intent)
            }

            sheetView.findViewById<android.widget.LinearLayout>(R.id.menuTerms).setOnClickListener {
                bottomSheet.dismiss()
                val intent = Intent(this, LegalActivity::class.java)
                intent.putExtra("LEGAL_TYPE", "TERMS")
                startActivity(intent)
            }

            sheetView.findViewById<android.widget.LinearLayout>(R.id.menuPrivacy).setOnClickListener {
                bottomSheet.dismiss()
                val intent = Intent(this, LegalActivity::class.java)
                intent.putExtra("LEGAL_TYPE", "PRIVACY")
                startActivity(intent)
            }

            sheetView.findViewById<android.widget.LinearLayout>(R.id.menuRateApp).setOnClickListener {
                bottomSheet.dismiss()
                android.widget.Toast.makeText(this, "Rating coming soon on PlayStore!", android.widget.Toast.LENGTH_SHORT).show()
            }

            sheetView.findViewById<android.widget.LinearLayout>(R.id.menuShareApp).setOnClickListener {
                bottomSheet.dismiss()
                android.widget.Toast.makeText(this, "App link sharing coming soon!", android.widget.Toast.LENGTH_SHORT).show()
            }

            sheetView.findViewById<android.widget.LinearLayout>(R.id.menuFeatureRequest).setOnClickListener {
                bottomSheet.dismiss()
                val intent = Intent(this, LegalActivity::class.java)
                intent.putExtra("LEGAL_TYPE", "FEATURES")
                startActivity(intent)
            }

            sheetView.findViewById<android.widget.LinearLayout>(R.id.menuLogout).setOnClickListener {
                bottomSheet.dismiss()
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton("Logout") { _, _ ->
                        val currentUid = FirebaseAuth.getInstance().currentUser?.uid
                        // Logout chain: delete the messaging token, sign out of Firebase, sign out
                        // of Google Sign-In, then open login with a cleared task; each step starts
                        // on completion, so a failed step does not stop the ones after it.
                        val doLogout = {
                            com.google.firebase.messaging.FirebaseMessaging.getInstance().deleteToken()
                                .addOnCompleteListener {
                                    FirebaseAuth.getInstance().signOut()
                                    val gso = com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder(
                                        com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN
                                    ).requestIdToken(getString(R.string.default_web_client_id)).build()
                                    val googleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, gso)
                                    googleSignInClient.signOut().addOnCompleteListener {
                                        val intent = Intent(this, LoginActivity::class.java)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        startActivity(intent)
                                        finish()
                                    }
                                }
                        }
                        // The stored fcmToken is blanked first so the server-side record no longer
                        // points at this device; with no uid the chain starts directly.
                        if (currentUid != null) {
                            firestore.collection("users").document(currentUid).update("fcmToken", "").addOnCompleteListener { doLogout() }
                        } else doLogout()
                    }.setNegativeButton("Cancel", null).show()
            }
            bottomSheet.show()
        }

        // A pull resets the paging state and reloads following IDs and the first page;
        // loadFirstBatchOfPosts bumps refreshCount again, so older pending pages are discarded.
        swipeRefresh.setOnRefreshListener {
            refreshCount++
            isLastItemReached = false
            lastVisiblePost = null

            // Reload the feed and the top bar avatar together
            fetchFollowingAndLoadFeed()
            loadTopBarProfileImage(topProfilePicBtn)
            BottomNavHelper.setupBottomNav(this, 0)
        }

        // Each change filters users in memory and switches the bottom nav highlight to index 1
        // while text is present and back to 0 when it is empty.
        searchEt.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchUsers(s.toString())
                if (s.toString().isNotEmpty()) {
                    BottomNavHelper.setupBottomNav(this@FeedActivity, 1)
                } else {
                    BottomNavHelper.setupBottomNav(this@FeedActivity, 0)
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Lets a caller open the feed straight into search via the openSearch extra.
        if (intent.getBooleanExtra("openSearch", false)) {
            focusSearch()
            BottomNavHelper.setupBottomNav(this, 1)
        }
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    /**
     * Same reset as a pull-to-refresh, but turns the spinner on itself since no swipe gesture
     * started it.
     */
    fun refreshFeed() {
        swipeRefresh.isRefreshing = true
        refreshCount++
        isLastItemReached = false
        lastVisiblePost = null

        fetchFollowingAndLoadFeed()
        loadTopBarProfileImage(topProfilePicBtn)
        BottomNavHelper.setupBottomNav(this, 0)
    }

    fun focusSearch() {
        // Focus is requested before showSoftInput because the keyboard is only shown for a focused
        // view.
        searchEt.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.showSoftInput(searchEt, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
    }

    private fun checkForUnreadNotifications() {
        // No signed-in user means no listener; badgeListener then stays null and onDestroy has
        // nothing to remove.
        val myUid = FirebaseAuth.getInstance().currentUser?.uid ?: return

        badgeListener = firestore.collection("users").document(myUid)
            .collection("notifications")
            .whereEqualTo("read", false)
            .addSnapshotListener { snapshots, e ->
                if (e != null) return@addSnapshotListener

                // Any unread document shows the badge; an empty snapshot hides it, and a listener
                // error leaves it as it was.
                if (snapshots != null && !snapshots.isEmpty) {
                    unreadBadge.visibility = android.view.View.VISIBLE
                } else {
                    unreadBadge.visibility = android.view.View.GONE
                }
            }
    }

    override fun onDestroy() {
        // 1. KILL ALL HARDWARE VIDEO DECODERS SAFELY
        val layoutManager = if (::recyclerView.isInitialized) recyclerView.layoutManager as? LinearLayoutManager else null
        // findViewHolderForAdapterPosition gives null for rows not currently laid out, so only
        // attached rows release their players.
        if (layoutManager != null) {
            val totalItems = layoutManager.itemCount
            for (i in 0 until totalItems) {
                val holder = recyclerView.findViewHolderForAdapterPosition(i) as? PostAdapter.PostViewHolder
                val viewPager = holder?.mediaViewPager
                val pagerAdapter = viewPager?.adapter as? MediaPagerAdapter
                pagerAdapter?.releaseAllPlayers()
            }
        }

        // 2. Clean up the standard Activity lifecycle
        super.onDestroy()

        // 3. Remove the unread badge listener
        badgeListener?.remove()
    }

    // Handles search requests delivered to an already running instance
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls, including extras checks, read this intent instead of the one that
        // created the activity.
        setIntent(intent) // Updates the current intent context

        if (intent.getBooleanExtra("openSearch", false)) {
            focusSearch()
            BottomNavHelper.setupBottomNav(this, 1)
        } else {
            BottomNavHelper.setupBottomNav(this, 0)
        }
    }

    override fun onResume() {
        super.onResume()

        // Start playback of the visible video after a 500ms delay
        recyclerView.postDelayed({
            playVisibleVideo()
        }, 500)

        // onResume runs after onCreate even when onCreate redirected to login, so the sign-in
        // check is repeated here.
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser == null) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
            return
        }

        // Rebinds every row and search result on return, e.g. to reflect state changed in other
        // screens.
        adapter?.notifyDataSetChanged()
        userAdapter?.notifyDataSetChanged()

        // A pending refresh request from elsewhere wins over per-post patches; the flag is cleared
        // first so it triggers only one reload.
        if (GlobalState.shouldRefreshFeed) {
            GlobalState.shouldRefreshFeed = false
            refreshCount++
            isLastItemReached = false
            lastVisiblePost = null

            fetchFollowingAndLoadFeed()
        } else {
            // Patch local post data such as like or comment counts without triggering an entire feed reset
            if (GlobalState.updatedPostIds.isNotEmpty()) {
                // Each ID is removed as it is read, so it is handled once even if its post is not
                // in postList and no fetch is made.
                val iterator = GlobalState.updatedPostIds.iterator()
                while (iterator.hasNext()) {
                    val pId = iterator.next()
                    iterator.remove()

                    // Only posts present in the list are refetched; IDs of posts not loaded here
                    // are simply dropped.
                    val postIndex = postList.indexOfFirst { it.postId == pId }
                    if (postIndex != -1) {
                        firestore.collection("posts").document(pId).get().addOnSuccessListener { doc ->
                            val updatedPost = doc.toObject(Post::class.java)
                            // The list may have been refreshed or reordered meanwhile
                            val currentIndex = postList.indexOfFirst { it.postId == pId }
                            // Skips the patch if the document no longer maps to a Post or the post
                            // left the list while the fetch was running.
                            if (updatedPost != null && currentIndex != -1) {
                                // toObject does not set the document ID, so postId is copied from
                                // the snapshot before the row is replaced.
                                updatedPost.postId = doc.id
                                postList[currentIndex] = updatedPost
                                adapter?.notifyItemChanged(currentIndex)
                            }
                        }
                    }
                }
            }
        }

        // Re-reads the avatar on each return so a changed profile picture appears in the top bar.
        loadTopBarProfileImage(topProfilePicBtn)
        adapter?.clearCache()
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; earlier versions need
        // no request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                androidx.core.app.ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    101
                )
            }
        }
    }

    private fun updateDeviceToken() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // Stores the current messaging token on the user document; the write result is not
        // checked.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            firestore.collection("users").document(uid).update("fcmToken", token)
        }
    }

    private fun loadTopBarProfileImage(imageView: ImageView) {
        val currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: return

        // The image is applied only if the document exists and the activity is not destroyed,
        // since Glide cannot load into a destroyed activity.
        firestore.collection("users").document(currentUid).get()
            .addOnSuccessListener { document ->
                if (document != null && document.exists() && !isDestroyed) {
                    // A missing or empty profileImage falls back to the bundled default avatar.
                    val url = document.getString("profileImage") ?: ""
                    Glide.with(this)
                        .load(if (url.isNotEmpty()) url else R.drawable.ic_default_profile_avatar)
                        .dontAnimate()
                        .circleCrop()
                        .into(imageView)
                }
            }
    }

    private fun searchUsers(query: String) {
        // Cleared before both branches; on an empty query the feed is shown again and the list is
        // hidden instead of redrawn.
        filteredUsers.clear()
        if (query.isEmpty()) {
            usersRecyclerView.visibility = View.GONE
            swipeRefresh.visibility = View.VISIBLE
        } else {
            usersRecyclerView.visibility = View.VISIBLE
            swipeRefresh.visibility = View.GONE
            for (user in userList) {
                // Case-insensitive substring match on username or full name, e.g. "jo" matches
                // "John" and "majo".
                if (user.username.lowercase().contains(query.lowercase()) || user.fullName.lowercase().contains(query.lowercase())) {
                    filteredUsers.add(user)
                }
            }
            userAdapter?.notifyDataSetChanged()
        }
    }

    private fun loadUsers() {
        val myUid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // Reads every user document once; search results are limited to what this single load
        // returned.
        firestore.collection("users").get().addOnSuccessListener { result ->
            userList.clear()
            for (document in result) {
                val user = document.toObject(User::class.java)
                // The current user is left out so a search never lists yourself.
                if (user.uid != myUid) userList.add(user)
            }
        }
    }

    private enum class FeedMode {
        FOR_YOU,
        FOLLOWING
    }

    private fun selectFeedMode(mode: FeedMode) {
        // Re-selecting the active tab does nothing, so no reload is started.
        if (selectedFeedMode == mode) return

        selectedFeedMode = mode
        updateFeedTabUi()
        // Jumps to the top before the reload clears and refills the list for the new tab.
        recyclerView.scrollToPosition(0)
        fetchFollowingAndLoadFeed()
    }

    private fun updateFeedTabUi() {
        val accent = Color.parseColor("#6D28D9")
        val secondary = ContextCompat.getColor(this, R.color.text_secondary)
        val isForYou = selectedFeedMode == FeedMode.FOR_YOU

        forYouTabText.setTextColor(
            if (isForYou) ContextCompat.getColor(this, R.color.text_primary) else secondary
        )
        // Only the active tab's label gets emphasis; the For You tab also shows an indicator, and
        // the status text names the mode.
        followingTab.setTextColor(if (isForYou) secondary else accent)
        forYouTabText.setTypeface(null, if (isForYou) Typeface.BOLD else Typeface.NORMAL)
        followingTab.setTypeface(null, if (isForYou) Typeface.NORMAL else Typeface.BOLD)
        forYouTabIndicator.visibility = if (isForYou) View.VISIBLE else View.INVISIBLE
        feedStatusTv.text = if (isForYou) "Fresh lifts" else "Following only"
    }

    private fun fetchFollowingAndLoadFeed() {
        // The shimmer placeholder stays on until loadFeedPage stops it on success, end or failure.
        shimmerContainer.visibility = View.VISIBLE
        shimmerContainer.startShimmer()

        val currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: run {
            swipeRefresh.isRefreshing = false
            return
        }

        // Each following document ID is taken as a followed user's uid.
        firestore.collection("users").document(currentUid).collection("following")
            .get()
            .addOnSuccessListener { snapshot ->
                myFollowingList.clear()
                for (doc in snapshot) {
                    myFollowingList.add(doc.id)
                }
                loadFirstBatchOfPosts()
            }
            .addOnFailureListener {
                // On failure the previous following IDs are kept, not cleared, and the feed still
                // loads with them.
                loadFirstBatchOfPosts()
            }
    }

    private fun loadFirstBatchOfPosts() {
        // Bumping the generation here makes any in-flight page answer from before this reset be
        // dropped.
        refreshCount++
        postList.clear()
        // Seen IDs are forgotten so posts from the previous load can appear again.
        uniquePostIds.clear()
        lastVisiblePost = null
        isLastItemReached = false
        // Forced false so the loadFeedPage guard cannot skip this first page because of an older
        // pending request.
        isLoadingFeed = false
        initialScanBatches = 0
        adapter?.notifyDataSetChanged()
        // fillInitialViewport lets this load chain extra pages until enough posts pass the
        // filters.
        loadFeedPage(fillInitialViewport = true)
    }

    private fun loadNextBatchOfPosts() {
        // Needs a cursor from a first page, so no page is requested before the first load has
        // answered.
        if (lastVisiblePost != null && !isLastItemReached && !isLoadingFeed) {
            loadFeedPage(fillInitialViewport = false)
        }
    }

    private fun stopShimmerAndShowData() {
        // Checked so stopping is skipped once the placeholder is already hidden.
        if (shimmerContainer.visibility == View.VISIBLE) {
            shimmerContainer.stopShimmer()
            shimmerContainer.visibility = View.GONE
        }
    }

    private fun loadFeedPage(fillInitialViewport: Boolean) {
        // On an initial-fill call that cannot run, the spinner and shimmer are still stopped so
        // they do not stay on.
        if (isLoadingFeed || isLastItemReached) {
            if (fillInitialViewport) {
                swipeRefresh.isRefreshing = false
                stopShimmerAndShowData()
            }
            return
        }

        // Set before the query starts; every branch of the answer clears it again unless the
        // answer is stale.
        isLoadingFeed = true
        var query = firestore.collection("posts")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(POSTS_PER_PAGE)

        // No cursor means the newest posts; otherwise the page starts after the last document of
        // the previous page.
        val lastDoc = lastVisiblePost
        if (lastDoc != null) {
            query = query.startAfter(lastDoc)
        }

        // A page asked for before a refresh or a tab switch is dropped when it answers
        val pageRefreshCount = refreshCount
        query.get().addOnSuccessListener { result ->
            if (pageRefreshCount != refreshCount) return@addOnSuccessListener
            // An empty page ends paging and stops the loading indicators.
            if (result.isEmpty) {
                isLastItemReached = true
                isLoadingFeed = false
                swipeRefresh.isRefreshing = false
                stopShimmerAndShowData()
                return@addOnSuccessListener
            }

            val currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
            val batchPosts = ArrayList<Post>()

            for (document in result.documents) {
                val post = document.toObject(Post::class.java) ?: continue
                post.postId = document.id

                // An ID already seen in this load is skipped; its ID is recorded even when the
                // filters below hide the post.
                if (!uniquePostIds.add(post.postId)) continue
                // Privacy and tab filtering are applied per post, so a page of 40 documents may
                // add anywhere from 0 to 40 rows.
                if (shouldShowPost(post, currentUid)) {
                    batchPosts.add(post)
                }
            }

            // Only the new page is ordered, below the posts already shown, which keep their places
            if (selectedFeedMode == FeedMode.FOR_YOU) {
                val currentTime = System.currentTimeMillis()
                if (batchPosts.size > 1) {
                    // Score each post once so the ordering stays consistent during the sort
                    val scores = batchPosts.associateWith { post ->
                        val isFresh = post.uid == currentUid && currentTime - post.timestamp < 15 * 60 * 1000L
                        // The user's own posts under 15 minutes old (900,000 ms) get a score near
                        // Double.MAX_VALUE, above any score from recommendationScore, whose
                        // maximum is about 881 plus 1000 of jitter.
                        if (isFresh) Double.MAX_VALUE - (currentTime - post.timestamp)
                        else recommendationScore(post, currentUid) + (0..1000).random()
                    }
                    // Random jitter of 0 to 1000 can outweigh score gaps, e.g. a post at 405 can
                    // land below one at 300.
                    batchPosts.sortByDescending { scores[it] }
                }
            } else {
                if (batchPosts.size > 1) {
                    // The Following tab keeps strict newest-first order within the page.
                    batchPosts.sortByDescending { it.timestamp }
                }
            }
            postList.addAll(batchPosts)
            // The cursor comes from the raw query result, not the filtered batch, so filtered-out
            // documents are still paged past.
            lastVisiblePost = result.documents.last()
            // Example: 40 documents means more may follow; 25 means the end was reached.
            isLastItemReached = result.size() < POSTS_PER_PAGE
            adapter?.notifyDataSetChanged()

            // Cleared before a possible recursive call, which would otherwise be refused by the
            // isLoadingFeed guard.
            isLoadingFeed = false

            // Example: first page adds 5 posts, under 12, so another page is fetched; this repeats
            // up to 6 extra times or until 12 posts or the end.
            val shouldScanMore = fillInitialViewport &&
                    postList.size < MIN_INITIAL_POSTS &&
                    !isLastItemReached &&
                    initialScanBatches < MAX_INITIAL_SCAN_BATCHES

            if (shouldScanMore) {
                initialScanBatches++
                loadFeedPage(fillInitialViewport = true)
            } else {
                swipeRefresh.isRefreshing = false
                stopShimmerAndShowData()
            }
        }.addOnFailureListener {
            // A stale failure is ignored so it cannot stop indicators or clear the flag of the
            // newer load.
            if (pageRefreshCount != refreshCount) return@addOnFailureListener
            isLoadingFeed = false
            swipeRefresh.isRefreshing = false
            stopShimmerAndShowData()
            Toast.makeText(this, "Failed to load posts", Toast.LENGTH_SHORT).show()
        }
    }

    private fun shouldShowPost(post: Post, currentUid: String): Boolean {
        val isMine = post.uid == currentUid
        val isFollowed = myFollowingList.contains(post.uid)
        // A missing privacy value counts as public, and any unknown value is allowed too.
        val privacy = post.privacy ?: "public"
        // only_me shows just to the author; followers shows to the author and to users following
        // the author.
        val isAllowedByPrivacy = when (privacy) {
            "only_me" -> isMine
            "followers" -> isMine || isFollowed
            else -> true
        }
        if (!isAllowedByPrivacy) return false
        // For You shows every allowed post; Following shows only your own posts and those of
        // people you follow.
        return selectedFeedMode == FeedMode.FOR_YOU || isMine || isFollowed
    }

    private fun recommendationScore(post: Post, currentUid: String): Double {
        // Age in hours, with future timestamps clamped to 0.
        val hoursOld = ((System.currentTimeMillis() - post.timestamp).coerceAtLeast(0L) / 3_600_000.0)
        // Freshness halves every extra 10 hours of age at first: 0 h gives 300, 10 h gives 150, 30
        // h gives 75.
        val freshness = 300.0 / ((hoursOld / 10.0) + 1.0)
        // Following boost 175 and own-post boost 90 lift these posts above most fresh strangers'
        // posts.
        val followingBoost = if (myFollowingList.contains(post.uid)) 175.0 else 0.0
        val mineBoost = if (post.uid == currentUid) 90.0 else 0.0
        // Likes are capped at 150, so engagement adds at most 300.
        val engagement = post.likes.coerceAtMost(150) * 2.0
        // A stable 0 to 16 offset per post ID; masking with Int.MAX_VALUE keeps the hash
        // non-negative before the modulo. Example: 10 h old, followed, 40 likes gives 150 + 175 +
        // 80 + variety, about 405 to 421.
        val variety = (post.postId.hashCode() and Int.MAX_VALUE) % 17
        return freshness + followingBoost + mineBoost + engagement + variety
    }

    /**
     * Same following reload as fetchFollowingAndLoadFeed, without the shimmer, and it stops if no
     * user is signed in.
     */
    private fun legacyFetchFollowingAndLoadFeed() {
        swipeRefresh.isRefreshing = true
        val currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: return

        firestore.collection("users").document(currentUid).collection("following")
            .get()
            .addOnSuccessListener { snapshot ->
                myFollowingList.clear()
                for (doc in snapshot) {
                    myFollowingList.add(doc.id)
                }
                loadFirstBatchOfPosts()
            }
            .addOnFailureListener {
                loadFirstBatchOfPosts()
            }
    }

    /**
     * Loads one page and orders it in three groups: recent own posts, then followed authors'
     * posts, then the rest in weighted random order.
     */
    private fun legacyLoadFirstBatchOfPosts() {
        firestore.collection("posts")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(POSTS_PER_PAGE)
            .get()
            .addOnSuccessListener { result ->
                postList.clear()
                uniquePostIds.clear()

                // An empty result marks the end and still redraws the cleared list.
                if (result.isEmpty) {
                    isLastItemReached = true
                } else {
                    val tempBatch = ArrayList<Post>()
                    for (document in result) {
                        val post = document.toObject(Post::class.java)
                        post.postId = document.id
                        if (uniquePostIds.add(post.postId)) {
                            tempBatch.add(post)
                        }
                    }

                    val currentUid = FirebaseAuth.getInstance().currentUser?.uid
                    val myFreshPosts = ArrayList<Post>()
                    val priorityFollowingPosts = ArrayList<Post>()
                    val remainingPosts = ArrayList<Post>()

                    for (i in tempBatch.indices) {
                        val post = tempBatch[i]
                        val privacy = post.privacy ?: "public"
                        val isMine = post.uid == currentUid
                        val isFollowed = myFollowingList.contains(post.uid)

                        if (privacy == "only_me" && !isMine) continue
                        if (privacy == "followers" && !isFollowed && !isMine) continue

                        // Own posts are grouped first only when they sit in the first 5 places of
                        // the deduplicated batch and have zero likes.
                        if (i < 5 && isMine && post.likes == 0) {
                            myFreshPosts.add(post)
                        } else if (isFollowed) {
                            priorityFollowingPosts.add(post)
                        } else {
                            remainingPosts.add(post)
                        }
                    }

                    if (remainingPosts.size > 1) {
                        // Sort key is 0 to 99 plus likes times 0 to 19, e.g. 10 likes gives 0 to
                        // 289, so liked posts tend to rise.
                        remainingPosts.sortByDescending { Random.nextInt(0, 100) + (it.likes * Random.nextInt(0, 20)) }
                    }

                    tempBatch.clear()
                    tempBatch.addAll(myFreshPosts)
                    tempBatch.addAll(priorityFollowingPosts)
                    tempBatch.addAll(remainingPosts)

                    postList.addAll(tempBatch)
                    // Cursor set to the last raw document so the next page continues after
                    // everything this one read.
                    lastVisiblePost = result.documents[result.size() - 1]
                    isLastItemReached = result.size() < POSTS_PER_PAGE
                }

                adapter?.notifyDataSetChanged()
                swipeRefresh.isRefreshing = false
            }.addOnFailureListener {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this, "Failed to load posts", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Fetches the next page after the cursor, with no in-flight guard; privacy filtering here runs
     * before deduplication.
     */
    private fun legacyLoadNextBatchOfPosts() {
        if (lastVisiblePost != null && !isLastItemReached) {
            firestore.collection("posts")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .startAfter(lastVisiblePost!!)
                .limit(POSTS_PER_PAGE)
                .get()
                .addOnSuccessListener { result ->
                    if (!result.isEmpty) {
                        val tempBatch = ArrayList<Post>()
                        // Counts rows actually added so the adapter is redrawn only when the page
                        // added something.
                        var countAdded = 0

                        for (document in result) {
                            val post = document.toObject(Post::class.java)
                            post.postId = document.id

                            val privacy = post.privacy ?: "public"
                            val currentUid = FirebaseAuth.getInstance().currentUser?.uid
                            val isMine = post.uid == currentUid
                            val isFollowed = myFollowingList.contains(post.uid)

                            if (privacy == "only_me" && !isMine) continue
                            if (privacy == "followers" && !isFollowed && !isMine) continue

                            if (uniquePostIds.add(post.postId)) {
                                tempBatch.add(post)
                                countAdded++
                            }
                        }

                        if (tempBatch.size > 1) {
                            tempBatch.sortByDescending { Random.nextInt(0, 100) + (it.likes * Random.nextInt(0, 20)) }
                        }

                        postList.addAll(tempBatch)
                        lastVisiblePost = result.documents[result.size() - 1]
                        isLastItemReached = result.size() < POSTS_PER_PAGE

                        if (countAdded > 0) adapter?.notifyDataSetChanged()
                    } else {
                        isLastItemReached = true
                    }
                }
        }
    }

    /**
     * Plays the current media page of one row and pauses players in every other attached row.
     */
    private fun playVisibleVideo() {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        // Prefers a fully visible row; e.g. row 3 half hidden above row 4 fully on screen plays
        // row 4, and with none fully visible the first visible row is used.
        val targetPosition = if (firstCompletelyVisible != RecyclerView.NO_POSITION) firstCompletelyVisible else firstVisible

        val totalItems = layoutManager.itemCount

        // Walks every adapter position, but only laid-out rows return a holder, so detached rows
        // are not touched.
        for (i in 0 until totalItems) {
            val holder = recyclerView.findViewHolderForAdapterPosition(i) as? PostAdapter.PostViewHolder
            val viewPager = holder?.mediaViewPager
            val pagerAdapter = viewPager?.adapter as? MediaPagerAdapter

            if (i == targetPosition) {
                // Plays the media item the row's pager currently shows, or the first item if the
                // pager is missing.
                val activeMediaIndex = viewPager?.currentItem ?: 0
                pagerAdapter?.playPlayer(activeMediaIndex)
            } else {
                pagerAdapter?.pauseAllPlayers()
            }
        }
    }

    /**
     * Pauses every attached player; called when a drag starts and from onPause.
     */
    private fun pauseAllVideos() {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val totalItems = layoutManager.itemCount
        for (i in 0 until totalItems) {
            val holder = recyclerView.findViewHolderForAdapterPosition(i) as? PostAdapter.PostViewHolder
            val viewPager = holder?.mediaViewPager
            val pagerAdapter = viewPager?.adapter as? MediaPagerAdapter
            pagerAdapter?.pauseAllPlayers()
        }
    }
    private fun showScrollableDialog(title: String, content: String) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.layout_modern_scrollable_dialog)
        // A transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.findViewById<TextView>(R.id.dialogTitle).text = title
        dialog.findViewById<TextView>(R.id.dialogMessage).text = content
        dialog.findViewById<TextView>(R.id.btnClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * IDs of posts already seen in the current feed load; it is read and filled only from methods,
     * so it is ready before first use.
     */
    private val uniquePostIds = HashSet<String>()

    override fun onPause() {
        super.onPause()
        // Stop any playing video when the activity is paused
        pauseAllVideos()
    }


}
