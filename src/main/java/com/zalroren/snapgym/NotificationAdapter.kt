/*
 * Adapter for a RecyclerView that lists notifications, followed by an optional "load more" footer
 * row. Binding a row fetches the sender and the post from Firestore and caches them in maps keyed
 * by uid and post id, which live as long as the adapter. Each row view is tagged with its
 * notification id, so a late reply only fills a row that still shows that notification. Clicking a
 * row marks it read, then opens the post or the sender's profile, checking first that it still
 * exists when it is not cached. The owner sets hasMoreItems and calls resetLoadMoreButton once a
 * page has loaded.
 */
package com.zalroren.snapgym

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * notificationList is changed in place by deleteInvalidNotification, and adapter positions index
 * straight into it, so the footer's position always equals its size.
 */
class NotificationAdapter(
    private val context: Context,
    private val notificationList: ArrayList<Notification>,
    private val onLoadMoreClick: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_FOOTER = 1
    /**
     * Filled only by successful lookups, so a missing or failed sender is fetched again on every
     * rebind.
     */
    private val userCache = HashMap<String, User>()
    /**
     * Holds only posts that existed and parsed; a hit here also lets a click skip the existence
     * check.
     */
    private val postCache = HashMap<String, Post>()
    /**
     * getItemCount and the footer binding both read this; the adapter never notifies itself when
     * it changes, so the caller must.
     */
    var hasMoreItems = true

    // The row right after the last notification is the "load more" footer
    override fun getItemViewType(position: Int): Int {
        // With 3 notifications, positions 0 to 2 are items and position 3 is the footer, which
        // only exists when getItemCount adds it.
        return if (position == notificationList.size) VIEW_TYPE_FOOTER else VIEW_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false)
            NotificationViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.item_notification_footer, parent, false)
            FooterViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FooterViewHolder) {
            // The label is reset to "Load More" on every bind, which is how resetLoadMoreButton
            // restores it after "Loading...".
            if (hasMoreItems && notificationList.isNotEmpty()) {
                holder.loadMoreBtn.visibility = View.VISIBLE
                holder.loadMoreBtn.setText("Load More")
                holder.loadMoreBtn.setOnClickListener {
                    // The label stays "Loading..." until the footer is rebound.
                    holder.loadMoreBtn.setText("Loading...")
                    onLoadMoreClick()
                }
            } else {
                holder.loadMoreBtn.visibility = View.GONE
            }
            return
        }

        if (holder is NotificationViewHolder) {
            val notification = notificationList[position]
            // The row's notification: a late lookup fills the row only while it still shows that one
            holder.itemView.tag = notification.notificationId

            // Both branches set a color because holders are recycled and would otherwise keep the
            // previous row's background.
            if (notification.isRead) {
                holder.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_surface))
            } else {
                holder.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_surface_variant))
            }

            // The timestamp is read as epoch milliseconds and rendered relative to now, such as "5
            // minutes ago".
            val timeAgo = DateUtils.getRelativeTimeSpanString(notification.timestamp)
            holder.time.setText(timeAgo)

            // Cache hit: bind at once and hide the placeholder.
            if (userCache.containsKey(notification.senderUid)) {
                holder.shimmerLayout.visibility = View.GONE
                holder.shimmerLayout.stopShimmer()
                holder.contentLayout.visibility = View.VISIBLE

                val user = userCache.get(notification.senderUid)!!
                bindUserUi(holder, user, notification)

            } else {
                holder.shimmerLayout.visibility = View.VISIBLE
                holder.shimmerLayout.startShimmer()
                // INVISIBLE rather than GONE keeps the row's size steady while the shimmer shows.
                holder.contentLayout.visibility = View.INVISIBLE

                FirebaseFirestore.getInstance().collection("users")
                    .document(notification.senderUid)
                    .get()
                    .addOnCompleteListener { task ->
                        val user = if (task.isSuccessful && task.result.exists()) task.result.toObject(User::class.java) else null
                        // The cache is written even when the row has since been recycled, so the
                        // next bind of this sender hits it.
                        if (user != null) userCache[notification.senderUid] = user
                        if (holder.itemView.tag == notification.notificationId) {
                            // A deleted or unreadable sender is shown as "Someone"
                            bindUserUi(holder, user ?: User(username = "Someone"), notification)

                            holder.shimmerLayout.stopShimmer()
                            holder.shimmerLayout.visibility = View.GONE
                            holder.contentLayout.visibility = View.VISIBLE
                        }
                    }
            }

            // profile_view rows never show a thumbnail, even when they carry a postId.
            if (notification.postId.isNotEmpty() && notification.type != "profile_view") {
                holder.postImageCard.visibility = View.VISIBLE
                // The thumbnail of the row's earlier binding goes, so posts with an empty imageUrl
                // (or still loading) show none.
                Glide.with(context).clear(holder.postImage)
                if (postCache.containsKey(notification.postId)) {
                    val post = postCache.get(notification.postId)!!
                    if (post.imageUrl.isNotEmpty()) Glide.with(context).load(post.imageUrl).into(holder.postImage)
                } else {
                    // Only success is handled; on failure nothing is cached and the thumbnail
                    // stays cleared.
                    FirebaseFirestore.getInstance().collection("posts").document(notification.postId).get()
                        .addOnSuccessListener { document ->
                            if (document.exists()) {
                                val post = document.toObject(Post::class.java)
                                if (post != null) {
                                    postCache[notification.postId] = post
                                    // The tag check stops a slow reply from drawing into a holder
                                    // that now shows another notification.
                                    if (post.imageUrl.isNotEmpty() && holder.itemView.tag == notification.notificationId) Glide.with(context).load(post.imageUrl).into(holder.postImage)
                                }
                            }
                        }
                }
            } else {
                holder.postImageCard.visibility = View.GONE
            }

            // The listener captures this binding's notification and is replaced on every bind.
            holder.itemView.setOnClickListener {
                // When signed out the read update is skipped, but navigation below still runs.
                val currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
                if (currentUid.isNotEmpty()) {
                    FirebaseFirestore.getInstance().collection("users").document(currentUid)
                        .collection("notifications").document(notification.notificationId)
                        .update("read", true, "isRead", true)
                        .addOnSuccessListener {
                            // Updating the local model makes later binds draw this row as read.
                            notification.isRead = true
                            if (holder.itemView.tag == notification.notificationId) holder.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_surface))
                        }
                }

                // follow and profile_view open the sender's profile; every other type opens the
                // post, and does nothing when postId is empty.
                if (notification.type != "profile_view" && notification.type != "follow") {
                    if (notification.postId.isNotEmpty()) {
                        if (postCache.containsKey(notification.postId)) {
                            navigateToPost(notification.postId)
                        } else {
                            FirebaseFirestore.getInstance().collection("posts").document(notification.postId).get()
                                .addOnSuccessListener { doc ->
                                    if (doc.exists()) {
                                        navigateToPost(notification.postId)
                                    } else {
                                        showModernAlertDialog("Post Unavailable", "This post has been deleted by the owner.")
                                        // The position is found by indexOf when the reply arrives,
                                        // because earlier removals may have shifted it; -1 means
                                        // the notification is gone, and deleteInvalidNotification
                                        // ignores it.
                                        deleteInvalidNotification(notification.notificationId, notificationList.indexOf(notification))
                                    }
                                }
                        }
                    }

                } else {
                    if (userCache.containsKey(notification.senderUid)) {
                        navigateToProfile(notification.senderUid)
                    } else {
                        FirebaseFirestore.getInstance().collection("users").document(notification.senderUid).get()
                            .addOnSuccessListener { doc ->
                                if (doc.exists()) {
                                    navigateToProfile(notification.senderUid)
                                } else {
                                    showModernAlertDialog("Account Deleted", "This user has deleted their account.")
                                    // Same cleanup as for a deleted post, here for a sender whose
                                    // user document no longer exists.
                                    deleteInvalidNotification(notification.notificationId, notificationList.indexOf(notification))
                                }
                            }
                    }
                }
            }
        }
    }

    private fun bindUserUi(holder: NotificationViewHolder, user: User, notification: Notification) {
        // Glide is given either the image URL or, when it is empty, the default avatar resource.
        Glide.with(context)
            .load(if (user.profileImage.isNotEmpty()) user.profileImage else R.drawable.ic_default_profile_avatar)
            .into(holder.profileImage)
        // The text is built from the user's fullName, not username.
        holder.text.setText(generateModernNotificationText(user, notification))
    }

    private fun navigateToProfile(uid: String) {
        val intent = Intent(context, ProfileActivity::class.java)
        // The receiving screen reads the id from the "uid" extra.
        intent.putExtra("uid", uid)
        context.startActivity(intent)
    }

    private fun navigateToPost(postId: String) {
        val intent = Intent(context, PostDetailActivity::class.java)
        // The receiving screen reads the id from the "postId" extra.
        intent.putExtra("postId", postId)
        context.startActivity(intent)
    }

    /**
     * Shows a one-button dialog from a custom layout: the cancel button is hidden and confirm only
     * dismisses it.
     */
    private fun showModernAlertDialog(title: String, message: String) {
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.layout_modern_alert_dialog, null)
        builder.setView(view)
        val dialog = builder.create()
        // A transparent window background lets the layout's own shape and corners show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        view.findViewById<TextView>(R.id.dialogTitle).text = title
        view.findViewById<TextView>(R.id.dialogMessage).text = message
        view.findViewById<TextView>(R.id.btnCancel).visibility = View.GONE

        view.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * The Firestore delete is not awaited; the row is removed locally at once, and nothing happens
     * at all when signed out.
     */
    private fun deleteInvalidNotification(notificationId: String, position: Int) {
        val currentUid = FirebaseAuth.getInstance().currentUser?.uid
        if (currentUid != null) {
            FirebaseFirestore.getInstance().collection("users").document(currentUid)
                .collection("notifications").document(notificationId).delete()
            if (position in notificationList.indices) {
                notificationList.removeAt(position)
                // notifyItemRemoved shifts every later row, the footer included, down by one.
                notifyItemRemoved(position)
            }
        }
    }

    override fun getItemCount(): Int {
        // For example, 10 notifications with more to load give 11 rows, while an empty list gives
        // 0 rows whatever hasMoreItems is.
        return notificationList.size + (if (notificationList.isNotEmpty() && hasMoreItems) 1 else 0)
    }

    fun resetLoadMoreButton() {
        // The footer sits at index notificationList.size; rebinding it resets the label and
        // visibility from hasMoreItems.
        notifyItemChanged(notificationList.size)
    }

    /**
     * Builds the row text by putting the sender name before an action phrase chosen by type, then
     * styles only the name.
     */
    private fun generateModernNotificationText(user: User, notification: Notification): SpannableStringBuilder {
        val name = user.fullName ?: "Someone"
        val type = notification.type

        val actionText = when (type) {
            "follow" -> " started following you."
            "like" -> " liked your post."
            "reply" -> " replied to your comment."
            "comment_like" -> " liked your comment."
            "mention" -> " mentioned you in a comment."
            "comment" -> " commented: ${notification.text}"
            "profile_view" -> " viewed your profile."
            else -> " interacted with you."
        }

        val fullText = "$name$actionText"
        val spannable = SpannableStringBuilder(fullText)

        // The spans cover indices 0 to name.length, so a 5-character name styles exactly the first
        // 5 characters.
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_primary)), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannable
    }

    /**
     * Views are looked up once when the holder is created and reused on every bind.
     */
    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootLayout: RelativeLayout = itemView.findViewById(R.id.notificationRoot)
        val shimmerLayout: ShimmerFrameLayout = itemView.findViewById(R.id.shimmerLayout)
        val contentLayout: RelativeLayout = itemView.findViewById(R.id.contentLayout)
        val profileImage: ImageView = itemView.findViewById(R.id.notificationProfileImage)
        val postImageCard: CardView = itemView.findViewById(R.id.notificationPostImageCard)
        val postImage: ImageView = itemView.findViewById(R.id.notificationPostImage)
        val text: TextView = itemView.findViewById(R.id.notificationText)
        val time: TextView = itemView.findViewById(R.id.notificationTime)
    }

    /**
     * Holder for the footer row, which contains only the load-more button.
     */
    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val loadMoreBtn: TextView = itemView.findViewById(R.id.loadMoreBtn)
    }
}
