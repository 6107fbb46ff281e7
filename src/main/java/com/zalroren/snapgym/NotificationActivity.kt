/*
 * Shows the signed-in user's notifications, newest first, in pages of PAGE_SIZE. When nobody is
 * signed in, it opens the login screen on a fresh task and stops. The adapter calls
 * loadNotifications back through its lambda to ask for the next page. lastVisibleNotification is
 * the paging cursor, isLoading prevents overlapping requests, and hasMoreItems tells the adapter
 * whether there is more to ask for.
 */
package com.zalroren.snapgym

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class NotificationActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyStateLayout: View
    private lateinit var adapter: NotificationAdapter

    private val notificationList = ArrayList<Notification>()
    private val firestore = FirebaseFirestore.getInstance()

    // PAGINATION STATE
    private var lastVisibleNotification: DocumentSnapshot? = null
    /**
     * True from the start of a page request until it succeeds or fails.
     */
    private var isLoading = false

    companion object {
        private const val PAGE_SIZE: Long = 15
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This check runs before setContentView, and the return keeps the rest of onCreate from
        // running for a signed-out user.
        if (FirebaseAuth.getInstance().currentUser == null) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
            return
        }

        setContentView(R.layout.activity_notification)
        supportActionBar?.hide()

        recyclerView = findViewById(R.id.notificationsRecyclerView)
        emptyStateLayout = findViewById(R.id.emptyStateLayout)
        findViewById<ImageView>(R.id.backBtn).setOnClickListener { finish() }

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The lambda is the adapter's way to ask for the next page, for example from its load-more
        // button.
        adapter = NotificationAdapter(this, notificationList) { loadNotifications() }
        recyclerView.adapter = adapter

        loadNotifications()
    }

    // Loads the next page, newest first, after the last document of the previous page
    private fun loadNotifications() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // A call made while a page is still loading is dropped rather than queued.
        if (isLoading) return
        isLoading = true

        var query = firestore.collection("users").document(uid).collection("notifications")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(PAGE_SIZE)

        val lastDoc = lastVisibleNotification
        if (lastDoc != null) {
            // startAfter continues right after that document in timestamp order, so no row is
            // fetched twice.
            query = query.startAfter(lastDoc)
        }

        query.get().addOnSuccessListener { result ->
            for (doc in result) {
                val notification = doc.toObject(Notification::class.java)
                notification.notificationId = doc.id
                notificationList.add(notification)
            }
            if (!result.isEmpty) {
                // The cursor moves only when the page had documents; an empty page keeps the old
                // cursor.
                lastVisibleNotification = result.documents.last()
            }

            // A short page means there is nothing more to load
            adapter.hasMoreItems = result.size() >= PAGE_SIZE
            // With PAGE_SIZE 15, a full page of 15 keeps hasMoreItems true. So when the last real
            // page holds exactly 15, one more request returns 0, and only then does hasMoreItems
            // turn false.
            adapter.notifyDataSetChanged()
            adapter.resetLoadMoreButton()

            // The empty state depends on the whole accumulated list, not on the page that just
            // arrived.
            emptyStateLayout.visibility = if (notificationList.isEmpty()) View.VISIBLE else View.GONE
            isLoading = false
        }.addOnFailureListener {
            // On failure the cursor is left as it was, so the next request asks for the same page
            // again.
            isLoading = false
            adapter.resetLoadMoreButton()
            Toast.makeText(this, "Failed to load notifications", Toast.LENGTH_SHORT).show()
        }
    }
}
