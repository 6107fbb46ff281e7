/*
 * Shows a single post, named by the "postId" extra, as the only row of a PostAdapter. The user's
 * following list is read first so the row's follow button matches the feed; the post still loads
 * if that read fails. A missing user, a missing id or a missing post each ends the screen early.
 * Video players belong to the row's MediaPagerAdapter, which is reached through the view holder at
 * position 0 so onPause can pause the players and onDestroy can release them.
 */
package com.zalroren.snapgym

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zalroren.snapgym.utils.MediaPagerAdapter

class PostDetailActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PostAdapter

    private val postList = ArrayList<Post>()
    /**
     * This list is handed to the adapter, so filling it here changes what the row shows once the
     * adapter is notified.
     */
    private val myFollowingList = ArrayList<String>()
    private val firestore = FirebaseFirestore.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (FirebaseAuth.getInstance().currentUser == null) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
            return
        }

        setContentView(R.layout.activity_post_detail)
        supportActionBar?.hide()

        findViewById<ImageView>(R.id.backBtn).setOnClickListener { finish() }

        val postId = intent.getStringExtra("postId")
        // An empty or absent id finishes the screen before recyclerView is set; mediaAdapter
        // checks for exactly that case.
        if (postId.isNullOrEmpty()) {
            Toast.makeText(this, "Post not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = PostAdapter(postList, myFollowingList)
        recyclerView.adapter = adapter

        fetchFollowingAndLoadPost(postId)
    }

    // The following list decides the follow button's state, as in the feed
    private fun fetchFollowingAndLoadPost(postId: String) {
        val currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: return

        firestore.collection("users").document(currentUid).collection("following")
            .get()
            .addOnSuccessListener { snapshot ->
                myFollowingList.clear()
                for (doc in snapshot) {
                    myFollowingList.add(doc.id)
                }
                // The post is loaded only after the following ids are in, so the first bind
                // already has them.
                loadPost(postId)
            }
            .addOnFailureListener {
                // On failure the post still loads, with whatever the following list held, which is
                // empty at first.
                loadPost(postId)
            }
    }

    private fun loadPost(postId: String) {
        firestore.collection("posts").document(postId).get()
            .addOnSuccessListener { doc ->
                val post = if (doc.exists()) doc.toObject(Post::class.java) else null
                if (post == null) {
                    Toast.makeText(this, "This post no longer exists", Toast.LENGTH_SHORT).show()
                    finish()
                    return@addOnSuccessListener
                }
                post.postId = doc.id
                // Clearing first keeps the list at exactly one row, even if this runs more than
                // once.
                postList.clear()
                postList.add(post)
                adapter.notifyDataSetChanged()
            }
            .addOnFailureListener {
                Toast.makeText(this, "Failed to load post", Toast.LENGTH_SHORT).show()
            }
    }

    private fun mediaAdapter(): MediaPagerAdapter? {
        // onPause and onDestroy also run after an early finish in onCreate, when recyclerView was
        // never set. This check returns null then instead of throwing.
        if (!::recyclerView.isInitialized) return null
        // The result is null when row 0 is not bound, or when the row's pager has some other
        // adapter type.
        val holder = recyclerView.findViewHolderForAdapterPosition(0) as? PostAdapter.PostViewHolder
        return holder?.mediaViewPager?.adapter as? MediaPagerAdapter
    }

    override fun onPause() {
        super.onPause()
        // Stop any playing video when the screen is left
        mediaAdapter()?.pauseAllPlayers()
    }

    override fun onDestroy() {
        // The players are released before super.onDestroy, while the row's views are still
        // reachable.
        mediaAdapter()?.releaseAllPlayers()
        super.onDestroy()
    }
}
