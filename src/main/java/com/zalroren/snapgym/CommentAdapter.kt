/*
 * Shows a post's comments in a RecyclerView, drawing each row with name, avatar, relative time,
 * highlighted @mentions and like state, plus a collapsible nested list of replies for top-level
 * rows. The adapter keeps the full comment list and derives a displayed list from it: the
 * top-level instance shows comments with an empty parentCommentId and, per row, builds a second
 * CommentAdapter in reply mode over that comment's children. Likes, edits and deletes write
 * straight to Firestore under posts/{postId}/comments/{commentId}. A successful like by someone
 * else stores an in-app notification for the author and then posts a push request over HTTP.
 */
package com.zalroren.snapgym

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.zalroren.snapgym.utils.FormatHelper

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * isReplyView switches between showing every comment given and showing only top-level ones with
 * reply lists. onReplyClicked is handed down to each nested reply adapter, so reply taps in nested
 * rows reach the same handler.
 */
class CommentAdapter(
    private var allComments: ArrayList<Comment>,
    private val isReplyView: Boolean = false,
    private val onReplyClicked: (Comment) -> Unit
) : RecyclerView.Adapter<CommentAdapter.CommentViewHolder>() {

    private val firestore = FirebaseFirestore.getInstance()
    /**
     * Positions and getItemCount index this list, not allComments; it is rebuilt from allComments
     * on construction and on every updateData.
     */
    private val displayComments = ArrayList<Comment>()

    /**
     * Fills the displayed list before the first layout, so the item count is correct from the
     * start.
     */
    init {
        updateDisplayList()
    }

    /**
     * Stores the caller's list reference, rebuilds the displayed list and redraws every row. Reply
     * adapters are recreated on rebind, so they pick up new replies too.
     */
    fun updateData(newComments: ArrayList<Comment>) {
        allComments = newComments
        updateDisplayList()
        notifyDataSetChanged()
    }

    /**
     * Example: A (parent ""), B (parent A) and C (parent "") give A, C in the top-level view; in
     * reply view all three are shown in the given order.
     */
    private fun updateDisplayList() {
        displayComments.clear()
        if (isReplyView) {
            displayComments.addAll(allComments)
        } else {
            // Only show top-level comments
            displayComments.addAll(allComments.filter { it.parentCommentId.isEmpty() })
        }
    }

    class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val profileImage: ImageView = itemView.findViewById(R.id.commentProfileImage)
        val usernameTv: TextView = itemView.findViewById(R.id.commentUsernameTv)
        val dateTv: TextView = itemView.findViewById(R.id.commentDateTv)
        val editedTv: TextView = itemView.findViewById(R.id.commentEditedTv)
        val textTv: TextView = itemView.findViewById<TextView>(R.id.commentTextTv)
        val optionsBtn: ImageView = itemView.findViewById(R.id.commentOptionsBtn)
        val replyBtn: TextView = itemView.findViewById(R.id.replyBtn)
        val likeBtn: TextView = itemView.findViewById(R.id.commentLikeBtn)
        val likesCountTv: TextView = itemView.findViewById(R.id.commentLikesCountTv)
        val viewRepliesTv: TextView = itemView.findViewById(R.id.viewRepliesTv)
        val repliesRecyclerView: RecyclerView = itemView.findViewById(R.id.repliesRecyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        return CommentViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val comment = displayComments[position]
        // The row's comment: a late lookup fills the row, and open replies stay open, only while
        // the row still shows that comment
        val sameComment = holder.itemView.tag == comment.commentId
        // The tag is set only after the comparison above, so sameComment reflects what the holder
        // showed before this bind. Async callbacks later compare the tag to their own commentId.
        holder.itemView.tag = comment.commentId
        
        holder.usernameTv.text = comment.username
        holder.textTv.text = formatMentions(comment.text)
        holder.dateTv.text = getRelativeTime(comment.timestamp)
        holder.editedTv.visibility = if (comment.isEdited) View.VISIBLE else View.GONE

        // Set name from cache or comment
        holder.usernameTv.text = UserCache.getUsername(comment.uid, comment.username)

        // Profile image from the user cache, keyed by the profile update timestamp
        val cachedUser = UserCache.globalUsers[comment.uid]
        // A null here means the user is not cached yet. An empty string means a cached user with
        // no image, which loads the default avatar.
        val imgUrl = cachedUser?.profileImage
        
        if (imgUrl != null) {
            // The signature puts profileUpdateTimestamp into Glide's cache key, so changing that
            // timestamp forces the same URL to be fetched again instead of served from cache.
            Glide.with(holder.itemView.context)
                .load(if (imgUrl.isNotEmpty()) imgUrl else R.drawable.ic_default_profile_avatar)
                .signature(ObjectKey(UserCache.profileUpdateTimestamp.toString()))
                .circleCrop()
                .into(holder.profileImage)
        } else {
            // Show the comment's stored image (or the default) while the user is fetched
            if (!comment.profileImageUrl.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(comment.profileImageUrl)
                    .signature(ObjectKey(UserCache.profileUpdateTimestamp.toString()))
                    .circleCrop()
                    .into(holder.profileImage)
            } else {
                // Clearing first stops a still-pending load from an earlier bind of this holder
                // from landing on the view after the default is set.
                Glide.with(holder.itemView.context).clear(holder.profileImage)
                holder.profileImage.setImageResource(R.drawable.ic_default_profile_avatar)
            }

            // This read runs on every bind of an uncached user. The result is written to the cache
            // before the tag check, so later binds take the cached branch even if this row was
            // recycled.
            firestore.collection("users").document(comment.uid).get().addOnSuccessListener { userDoc ->
                val fetchedImg = userDoc.getString("profileImage") ?: ""
                val fetchedUsername = userDoc.getString("username") ?: comment.username
                
                // Update Global Cache
                UserCache.globalUsers[comment.uid] = User(comment.uid, fetchedUsername, profileImage = fetchedImg)
                // Returns only after the cache write, so a recycled row is left untouched while
                // the fetched user still reaches the cache.
                if (holder.itemView.tag != comment.commentId) return@addOnSuccessListener
                
                holder.usernameTv.text = fetchedUsername
                
                if (fetchedImg.isNotEmpty()) {
                    Glide.with(holder.itemView.context)
                        .load(fetchedImg)
                        .signature(ObjectKey(UserCache.profileUpdateTimestamp.toString()))
                        .circleCrop()
                        .into(holder.profileImage)
                } else {
                    holder.profileImage.setImageResource(R.drawable.ic_default_profile_avatar)
                }
            }
        }

        // Empty when nobody is signed in; the value is used for the options check, the like state
        // and the like writes.
        val currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""

        // Show/Hide Options Icon
        if (comment.uid == currentUid) {
            holder.optionsBtn.visibility = View.VISIBLE
        } else {
            holder.optionsBtn.visibility = View.GONE
        }

        // A new sheet is inflated on each tap, and its three actions all dismiss it before opening
        // their own dialog.
        holder.optionsBtn.setOnClickListener { view ->
            val bottomSheetDialog = com.google.android.material.bottomsheet.BottomSheetDialog(view.context)
            val sheetView = LayoutInflater.from(view.context).inflate(R.layout.layout_bottom_sheet_comment_options, null)
            bottomSheetDialog.setContentView(sheetView)

            val menuEdit = sheetView.findViewById<LinearLayout>(R.id.menuEditComment)
            val menuDelete = sheetView.findViewById<LinearLayout>(R.id.menuDeleteComment)
            val menuDetails = sheetView.findViewById<LinearLayout>(R.id.menuDetails)

            menuEdit.setOnClickListener {
                bottomSheetDialog.dismiss()
                showEditCommentDialog(holder, comment)
            }

            menuDelete.setOnClickListener {
                bottomSheetDialog.dismiss()
                showDeleteCommentDialog(holder, comment)
            }

            menuDetails.setOnClickListener {
                bottomSheetDialog.dismiss()
                showDetailsDialog(holder, comment)
            }

            bottomSheetDialog.show()
        }

        // Like Logic
        val isLiked = comment.likedUsers.contains(currentUid)
        // isLiked is captured at bind time. The click handler below uses this value, so the toggle
        // direction follows the list as last bound, not any remote change since.
        holder.likeBtn.text = if (isLiked) "❤️" else "🤍"

        // Update likes count visibility and text
        if (comment.likes > 0) {
            holder.likesCountTv.visibility = View.VISIBLE
            holder.likesCountTv.text = FormatHelper.formatCount(comment.likes)
        } else {
            holder.likesCountTv.visibility = View.GONE
        }

        holder.likeBtn.setOnClickListener {
            // Stays disabled until the write completes, so rapid taps cannot send two increments
            // or two decrements.
            holder.likeBtn.isEnabled = false
            val ref = firestore.collection("posts").document(comment.postId).collection("comments").document(comment.commentId)
            if (!isLiked) {
                // Count and likedUsers change in one update so they stay in step. The row itself
                // is not redrawn here; the new state appears when fresh data arrives through
                // updateData.
                ref.update("likes", FieldValue.increment(1), "likedUsers", FieldValue.arrayUnion(currentUid))
                    .addOnCompleteListener { task ->
                        holder.likeBtn.isEnabled = true
                        // Notifies only after a successful write and never when users like their
                        // own comment.
                        if (task.isSuccessful && comment.uid != currentUid) {
                            sendIndividualNotification("comment_like", currentUid, comment.uid, comment.postId, "liked your comment: ${comment.text}")
                        }
                    }
            } else {
                // Unliking sends no notification and leaves any earlier one in place.
                ref.update("likes", FieldValue.increment(-1), "likedUsers", FieldValue.arrayRemove(currentUid))
                    .addOnCompleteListener { holder.likeBtn.isEnabled = true }
            }
        }

        // Reply Logic
        holder.replyBtn.visibility = View.VISIBLE
        // Passes this row's comment; in a reply adapter that is the reply itself.
        holder.replyBtn.setOnClickListener { onReplyClicked(comment) }

        // Replies Logic (Only show for top level comments in main list)
        if (!isReplyView) {
            // For the top-level adapter allComments holds every comment, so this finds the direct
            // children of this row. Replies to replies are never gathered here.
            val replies = allComments.filter { it.parentCommentId == comment.commentId }
            if (replies.isNotEmpty()) {
                holder.viewRepliesTv.visibility = View.VISIBLE
                // A holder reused for another comment starts collapsed. A rebind of the same
                // comment keeps its visibility, so the label below matches it, e.g. "---- View 3
                // replies" when collapsed with three replies.
                if (!sameComment) holder.repliesRecyclerView.visibility = View.GONE
                holder.viewRepliesTv.text = if (holder.repliesRecyclerView.visibility == View.VISIBLE) "---- Hide replies" else "---- View ${FormatHelper.formatCount(replies.size)} replies"
                
                // A fresh adapter over a copy of the replies on each bind, so the nested list
                // always matches allComments at bind time.
                val replyAdapter = CommentAdapter(ArrayList(replies), true, onReplyClicked)
                holder.repliesRecyclerView.layoutManager = LinearLayoutManager(holder.itemView.context)
                holder.repliesRecyclerView.adapter = replyAdapter
                
                holder.viewRepliesTv.setOnClickListener {
                    if (holder.repliesRecyclerView.visibility == View.GONE) {
                        holder.repliesRecyclerView.visibility = View.VISIBLE
                        holder.viewRepliesTv.text = "---- Hide replies"
                    } else {
                        holder.repliesRecyclerView.visibility = View.GONE
                        holder.viewRepliesTv.text = "---- View ${FormatHelper.formatCount(replies.size)} replies"
                    }
                }
            } else {
                // Both are reset because a recycled holder may have shown replies for an earlier
                // comment.
                holder.viewRepliesTv.visibility = View.GONE
                holder.repliesRecyclerView.visibility = View.GONE
            }
        } else {
            // Replies are not nested further
            holder.viewRepliesTv.visibility = View.GONE
            holder.repliesRecyclerView.visibility = View.GONE
        }
    }

    /**
     * Example: a diff of 125,000 ms gives "2m", 7,200,000 gives "2h", 90,000,000 gives "1d". A
     * timestamp in the future gives a negative diff and "Just now".
     */
    private fun getRelativeTime(timestamp: Long): String {
        val diff = System.currentTimeMillis() - timestamp
        return when {
            diff < 60_000 -> "Just now"
            diff < 3_600_000 -> "${diff / 60_000}m"
            diff < 86_400_000 -> "${diff / 3_600_000}h"
            else -> "${diff / 86_400_000}d"
        }
    }

    private fun formatMentions(text: String): SpannableString {
        val spannable = SpannableString(text)
        // Matches @ followed by letters, digits, underscores and dots. In "hi @sam." the trailing
        // dot is part of the match, giving "@sam.".
        val pattern = Pattern.compile("@[a-zA-Z0-9_.]+")
        val matcher = pattern.matcher(text)
        while (matcher.find()) {
            // Each match gets two spans, color and bold, over the same range; exclusive bounds
            // keep them from growing when text is inserted at the edges.
            spannable.setSpan(ForegroundColorSpan(Color.parseColor("#2196F3")), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    private fun showDetailsDialog(holder: CommentViewHolder, comment: Comment) {
        // Uses the device locale and a 12-hour clock with AM/PM.
        val dateString = java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", java.util.Locale.getDefault()).format(java.util.Date(comment.timestamp))
        
        val dialog = android.app.Dialog(holder.itemView.context)
        dialog.setContentView(R.layout.layout_modern_alert_dialog)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        dialog.findViewById<TextView>(R.id.dialogTitle).text = "Comment Details"
        dialog.findViewById<TextView>(R.id.dialogMessage).text = "Date: $dateString\nEdited: ${if (comment.isEdited) "Yes" else "No"}"
        
        val btnConfirm = dialog.findViewById<TextView>(R.id.btnConfirm)
        btnConfirm.text = "OK"
        btnConfirm.setTextColor(android.graphics.Color.parseColor("#5C00F2"))
        btnConfirm.setOnClickListener { dialog.dismiss() }
        
        // Hiding cancel turns the shared alert layout into a single-button dialog.
        dialog.findViewById<TextView>(R.id.btnCancel).visibility = View.GONE
        dialog.show()
    }

    private fun showEditCommentDialog(holder: CommentViewHolder, comment: Comment) {
        val bottomSheetDialog = com.google.android.material.bottomsheet.BottomSheetDialog(holder.itemView.context)
        val sheetView = android.view.LayoutInflater.from(holder.itemView.context).inflate(R.layout.layout_bottom_sheet_edit_comment, null)
        bottomSheetDialog.setContentView(sheetView)
        
        val input = sheetView.findViewById<android.widget.EditText>(R.id.editCommentInput)
        input.setText(comment.text)
        // Puts the cursor after the existing text so typing appends.
        input.setSelection(input.text.length)
        
        sheetView.findViewById<TextView>(R.id.btnCancelEdit).setOnClickListener { bottomSheetDialog.dismiss() }
        sheetView.findViewById<TextView>(R.id.btnSaveEdit).setOnClickListener {
            val newText = input.text.toString().trim()
            // Compares trimmed text, so empty input or input unchanged apart from surrounding
            // spaces closes the sheet without any write.
            if (newText.isNotEmpty() && newText != comment.text) {
                firestore.collection("posts").document(comment.postId).collection("comments").document(comment.commentId)
                    .update(mapOf("text" to newText, "isEdited" to true))
                    .addOnSuccessListener { 
                        // The local Comment is changed in place and the row redrawn only on
                        // success; on failure the sheet stays open because nothing else dismisses
                        // it.
                        comment.text = newText
                        comment.isEdited = true
                        notifyItemChanged(holder.adapterPosition)
                        android.widget.Toast.makeText(holder.itemView.context, "Comment updated", android.widget.Toast.LENGTH_SHORT).show()
                        bottomSheetDialog.dismiss()
                    }
            } else {
                bottomSheetDialog.dismiss()
            }
        }
        bottomSheetDialog.show()
    }

    private fun showDeleteCommentDialog(holder: CommentViewHolder, comment: Comment) {
        val dialog = android.app.Dialog(holder.itemView.context)
        dialog.setContentView(R.layout.layout_modern_alert_dialog)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        dialog.findViewById<TextView>(R.id.dialogTitle).text = "Delete Comment"
        dialog.findViewById<TextView>(R.id.dialogMessage).text = "Are you sure you want to delete this comment? This action cannot be undone."
        
        val btnConfirm = dialog.findViewById<TextView>(R.id.btnConfirm)
        btnConfirm.text = "Delete"
        btnConfirm.setOnClickListener {
            // The delete result is not awaited. The dialog closes at once, and the row stays until
            // the list is refreshed through updateData.
            firestore.collection("posts").document(comment.postId).collection("comments").document(comment.commentId).delete()
            dialog.dismiss()
        }
        
        dialog.findViewById<TextView>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    override fun getItemCount(): Int = displayComments.size

    // --- NOTIFICATION ENGINE HELPERS ---

    private fun sendIndividualNotification(type: String, senderUid: String, receiverUid: String, postId: String, text: String) {
        val firestore = FirebaseFirestore.getInstance()
        // Save to Firestore for In-App Notification List
        val notifRef = firestore.collection("users").document(receiverUid).collection("notifications").document()
        val notification = Notification(
            notifRef.id,
            type,
            senderUid,
            receiverUid,
            postId,
            text,
            System.currentTimeMillis(),
            false,
            ArrayList()
        )
        
        notifRef.set(notification).addOnSuccessListener {
            // Send Push Notification via cPanel PHP API
            firestore.collection("users").document(receiverUid).get().addOnSuccessListener { doc ->
                val token = doc.getString("fcmToken") ?: ""
                // Without a token no push is sent, but the in-app notification is already saved.
                if (token.isNotEmpty()) {
                    // Fetch sender name for the notification header
                    firestore.collection("users").document(senderUid).get().addOnSuccessListener { senderDoc ->
                        val firstName = senderDoc.getString("firstName") ?: ""
                        val lastName = senderDoc.getString("lastName") ?: ""
                        val username = senderDoc.getString("username") ?: "Someone"
                        
                        // Example: firstName "Ana" and lastName "" give "Ana"; both empty falls
                        // back to the username, or "Someone" if that field is absent.
                        val senderName = if (firstName.isEmpty() && lastName.isEmpty()) {
                            username
                        } else {
                            "$firstName $lastName".trim()
                        }

                        // Example: "Ana liked your comment: Nice set".
                        val notificationBody = "$senderName $text"
                        sendPushNotificationViaCpanel(token, "SnapGym", notificationBody, type, postId, senderUid)
                    }
                }
            }
        }
    }

    private fun sendPushNotificationViaCpanel(targetFcmToken: String, title: String, body: String, type: String, postId: String, senderUid: String) {
        // Runs on the IO dispatcher, outside any view lifecycle, so the request carries on after
        // the screen closes.
        GlobalScope.launch(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("https://push-backend.example/push_api/send_notification.php")
                connection = url.openConnection() as HttpURLConnection
                
                connection.requestMethod = "POST"
                connection.doOutput = true
                
                // Form-encoded body with every value URL-encoded as UTF-8, matching the
                // Content-Type set below.
                val postData = 
                    "token=${URLEncoder.encode(targetFcmToken, "UTF-8")}" +
                    "&title=${URLEncoder.encode(title, "UTF-8")}" +
                    "&body=${URLEncoder.encode(body, "UTF-8")}" +
                    "&type=${URLEncoder.encode(type, "UTF-8")}" +
                    "&postId=${URLEncoder.encode(postId, "UTF-8")}" +
                    "&senderUid=${URLEncoder.encode(senderUid, "UTF-8")}"
                
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                connection.outputStream.use { 
                    // Kotlin's toByteArray() encodes as UTF-8 by default; use closes the stream
                    // after writing.
                    it.write(postData.toByteArray())
                }
                
                // Reading the response code makes the connection finish the request and wait for
                // the reply; the value itself is ignored.
                connection.responseCode
            } catch (e: Exception) {
                // Any failure is only printed; the caller gets no result and nothing is retried.
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
        }
    }
}
