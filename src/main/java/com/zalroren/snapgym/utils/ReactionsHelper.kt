/*
 * Builds a bottom sheet listing the users who reacted to a post; tapping a row opens that user's
 * profile. An empty likedUsers shows only an empty message. Otherwise each uid's user document is
 * read separately. Results are gathered in a map, and the visible list is rebuilt in likedUsers
 * order each time one arrives. Each row's emoji comes from post.reactions, falling back to a
 * heart.
 */
package com.zalroren.snapgym.utils

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.firestore.FirebaseFirestore
import com.zalroren.snapgym.Post
import com.zalroren.snapgym.ProfileActivity
import com.zalroren.snapgym.R

object ReactionsHelper {

    /**
     * Used for any uid in likedUsers that has no entry in post.reactions.
     */
    private const val DEFAULT_REACTION = "❤️"

    /**
     * Lists everyone in post.likedUsers with the emoji they reacted with. Each user's document is
     * read on its own, and the rows keep the order of likedUsers whatever order the reads finish
     * in.
     */
    fun showReactionsBottomSheet(context: Context, post: Post) {
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.layout_bottom_sheet_reactions, null)
        dialog.setContentView(view)

        val subtitleTv = view.findViewById<TextView>(R.id.reactionSheetSubtitle)
        val recyclerView = view.findViewById<RecyclerView>(R.id.reactionsRecyclerView)
        val emptyTv = view.findViewById<TextView>(R.id.reactionsEmptyTv)

        // The copy fixes the row order to likedUsers as it is when the sheet opens.
        val userIds = ArrayList(post.likedUsers)
        if (userIds.isEmpty()) {
            subtitleTv.visibility = View.GONE
            recyclerView.visibility = View.GONE
            emptyTv.visibility = View.VISIBLE
            dialog.show()
            return
        }

        // For example, 1 gives "1 person reacted", 12 gives "12 people reacted" and 1250 gives
        // "1.2K people reacted".
        subtitleTv.text = if (userIds.size == 1) "1 person reacted" else "${FormatHelper.formatCount(userIds.size)} people reacted"
        emptyTv.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE

        val users = ArrayList<ReactionUser>()
        // A tap closes the sheet before opening the profile, so going back lands on the screen
        // under the sheet.
        val adapter = ReactionUserAdapter(users) { user ->
            dialog.dismiss()
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra("uid", user.uid)
            context.startActivity(intent)
        }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        // Keyed by uid, so the rebuild below can follow likedUsers order whatever order the reads
        // finish in.
        val loaded = HashMap<String, ReactionUser>()
        val firestore = FirebaseFirestore.getInstance()
        for (uid in userIds) {
            // A read that fails never adds its user, so only successfully read users get a row.
            firestore.collection("users").document(uid).get().addOnSuccessListener { doc ->
                val username = doc.getString("username") ?: "User"
                val firstName = doc.getString("firstName") ?: ""
                val lastName = doc.getString("lastName") ?: ""
                val fullName = "$firstName $lastName".trim()
                loaded[uid] = ReactionUser(
                    uid = uid,
                    username = username,
                    displayName = fullName.ifEmpty { username },
                    profileImage = doc.getString("profileImage") ?: "",
                    emoji = post.reactions[uid] ?: DEFAULT_REACTION
                )

                // The list is rebuilt in likedUsers order each time a user arrives.
                users.clear()
                // For example, with likedUsers [a, b, c] and reads finishing as b, c, a, the list
                // goes [b], then [b, c], then [a, b, c].
                userIds.mapNotNullTo(users) { loaded[it] }
                adapter.notifyDataSetChanged()
            }
        }

        // The sheet opens right away, and rows fill in as the reads finish.
        dialog.show()
    }
}
