/*
 * Shows a list of Post objects as feed rows in a RecyclerView and carries out each row's actions
 * against Firestore: follow and unfollow, emoji reactions, caption, privacy and delete edits,
 * comments, and reports. onBindViewHolder fills a recycled PostViewHolder and attaches listeners
 * that capture the bound post and its adapter position. Asynchronous callbacks compare tags on the
 * holder with the post id before they write into views, because the row may have been rebound in
 * the meantime. A reaction changes the shared Post object at once, is redrawn through
 * bindReactionUi, and is then written in a Firestore transaction that merges with the stored
 * lists. Notifications are stored in the receiver's notifications subcollection; if the receiver
 * has a token, they are also posted to a push endpoint over OkHttp on the IO dispatcher.
 */
package com.zalroren.snapgym

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.zalroren.snapgym.utils.FormatHelper
import com.zalroren.snapgym.utils.MediaPagerAdapter
import com.zalroren.snapgym.utils.ReactionsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * postList is read by adapter position, and the delete flow removes from it in place.
 * myFollowingList holds the uids the signed-in user follows: bind reads it to choose the follow
 * label, and follow or unfollow batches change it after they succeed. Both lists are the caller's
 * own instances, so the caller sees these changes.
 */
class PostAdapter(
    private val postList: ArrayList<Post>,
    private val myFollowingList: ArrayList<String>
) : RecyclerView.Adapter<PostAdapter.PostViewHolder>() {

    /**
     * A single client serves both the report request and every push request, so they share
     * OkHttp's connection pool and dispatcher threads.
     */
    private val httpClient = OkHttpClient()
    /**
     * Every read, write, batch and transaction in this adapter goes through this instance.
     */
    val firestore = FirebaseFirestore.getInstance()

    private companion object {
        // The allowed set for handleReaction, and also the six choices offered by
        // showReactionTray; an emoji outside this list is saved as DEFAULT_REACTION.
        val REACTION_EMOJIS = listOf("👍", "😂", "🔥", "💪", "👏", "🎉")
        // Used when a user is in likedUsers but has no entry in reactions, when a row is tapped
        // without a choice, and when the summary would otherwise be empty.
        const val DEFAULT_REACTION = "❤️"
    }

    private val profileCache = HashMap<String, String>()

    /**
     * The value returned from the transaction lambdas. shouldNotify is decided against the server
     * data read inside the transaction, not against the local Post; handleUnlike always passes
     * false.
     */
    private data class ReactionChange(
        val likedUsers: ArrayList<String>,
        val reactions: HashMap<String, String>,
        val shouldNotify: Boolean
    )

    /**
     * Empties only profileCache; the UserCache entries that bind reads for avatars and names stay
     * as they are.
     */
    fun clearCache() {
        profileCache.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_post, parent, false)
        return PostViewHolder(view)
    }

    /**
     * Runs for each row that scrolls in, often on a holder that still shows another post, so every
     * view state is set explicitly on each branch, including hidden ones. Listeners capture post,
     * currentUid and this position. Each later change goes either through notifyItemChanged or
     * through bindReactionUi.
     */
    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        val post = postList[position]
        val context = holder.itemView.context
        // Empty when nobody is signed in; saveReaction and handleUnlike then return before
        // changing anything.
        val currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        // saveReaction and handleUnlike compare this tag with the post id before they redraw, so
        // an optimistic update never paints a row that now shows another post.
        holder.itemView.tag = post.postId
        holder.usernameTv.text = UserCache.getUsername(post.uid, post.username)

        // A streak of zero or below hides the label; for example, 7 shows "🔥 7".
        if (post.userStreak > 0) {
            holder.streakTv.visibility = View.VISIBLE
            holder.streakTv.text = "🔥 ${post.userStreak}"
        } else {
            holder.streakTv.visibility = View.GONE
        }

        // A missing or non-positive timestamp is replaced by now, so the label reads as just now
        // rather than as a span counted from the epoch.
        val timestamp = if (post.timestamp > 0) post.timestamp else System.currentTimeMillis()
        // Minimum resolution is one minute; for example, a post from three hours ago reads "3
        // hours ago".
        holder.timeTv.text = DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        // Only "only_me" and "followers" get their own icons; "public", which showPrivacyDialog
        // writes, and any unknown value fall to the last icon.
        when (post.privacy) {
            "only_me" -> holder.privacyIcon.setImageResource(android.R.drawable.ic_secure)
            "followers" -> holder.privacyIcon.setImageResource(android.R.drawable.ic_menu_myplaces)
            else -> holder.privacyIcon.setImageResource(android.R.drawable.ic_menu_mylocation)
        }

        // The author never sees a follow button on their own posts.
        if (post.uid == currentUid) {
            holder.followBtn.visibility = View.GONE
        } else {
            holder.followBtn.visibility = View.VISIBLE

            // Membership is checked once at bind time; after either batch succeeds, the list is
            // changed and the row is rebound, so the branch flips.
            if (myFollowingList.contains(post.uid)) {
                holder.followBtn.text = " • Following"
                holder.followBtn.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_secondary))

                // Unfollowing asks for confirmation first; following, in the other branch, does
                // not.
                holder.followBtn.setOnClickListener {
                    AlertDialog.Builder(context)
                        .setTitle("Unfollow ${post.username}?")
                        .setMessage("Are you sure you want to unfollow this user?")
                        .setPositiveButton("Unfollow") { _, _ ->
                            val batch = firestore.batch()
                            // Each follow is kept twice: under the follower's following collection
                            // and under the followed user's followers collection, both keyed by
                            // the other uid.
                            val followingRef = firestore.collection("users").document(currentUid).collection("following").document(post.uid)
                            val followerRef = firestore.collection("users").document(post.uid).collection("followers").document(currentUid)

                            batch.delete(followingRef)
                            batch.delete(followerRef)

                            // Both deletes are in one batch, so they succeed or fail together; on
                            // failure the list and the label stay unchanged.
                            batch.commit().addOnSuccessListener {
                                // The position is the one captured at bind time.
                                myFollowingList.remove(post.uid)
                                notifyItemChanged(position)
                            }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            } else {
                holder.followBtn.text = " • Follow"
                holder.followBtn.setTextColor(Color.parseColor("#5C00F2"))

                holder.followBtn.setOnClickListener {
                    val batch = firestore.batch()
                    val followingRef = firestore.collection("users").document(currentUid).collection("following").document(post.uid)
                    val followerRef = firestore.collection("users").document(post.uid).collection("followers").document(currentUid)

                    // Both mirror documents get the same kind of timestamp field, written
                    // atomically through the batch.
                    batch.set(followingRef, mapOf("timestamp" to System.currentTimeMillis()))
                    batch.set(followerRef, mapOf("timestamp" to System.currentTimeMillis()))

                    // The local list changes only after the server write succeeds, so the label
                    // never shows a follow that was never stored.
                    batch.commit().addOnSuccessListener {
                        myFollowingList.add(post.uid)
                        notifyItemChanged(position)
                        Toast.makeText(context, "Following ${post.username}", Toast.LENGTH_SHORT).show()
                        // A follow notification has no post, so postId and text are passed empty.
                        sendIndividualNotification("follow", currentUid, post.uid, "", "")
                    }
                }
            }
        }

        // This runs after the branch above, so the label finally shown is "Following" or "Follow"
        // without the bullet prefix; the colour and listener chosen above remain.
        if (post.uid != currentUid) {
            val currentlyFollowing = myFollowingList.contains(post.uid)
            holder.followBtn.text = if (currentlyFollowing) "Following" else "Follow"
        }

        // A second tag, also the post id, is checked by the profile fetch and the comment count
        // callbacks to drop results once the row shows another post.
        holder.postProfileImage.tag = post.postId
        holder.postProfileImage.setBackgroundResource(R.drawable.post_profile_ring)

        // A user already in UserCache.globalUsers is drawn at once, with no network read.
        val user = UserCache.globalUsers[post.uid]
        val cachedImgUrl = user?.profileImage

        // A known user with an empty image URL gets the default avatar. The ObjectKey signature
        // makes profileUpdateTimestamp part of Glide's cache key, so changing that timestamp
        // forces avatars to reload.
        if (cachedImgUrl != null) {
            Glide.with(context)
                .load( if (cachedImgUrl.isNotEmpty()) cachedImgUrl else R.drawable.ic_default_profile_avatar)
                .signature(ObjectKey(UserCache.profileUpdateTimestamp.toString()))
                .dontAnimate()
                .circleCrop()
                .into(holder.postProfileImage)

        } else {
            // Clear old instructions
            Glide.with(context).clear(holder.postProfileImage)
            // Clearing and then nulling keeps a recycled row from showing the previous post's
            // avatar while the fetch runs.
            holder.postProfileImage.setImageDrawable(null)

            // Fetch from network
            firestore.collection("users").document(post.uid).get().addOnSuccessListener { userDoc ->
                // Glide refuses a load for a screen already left
                if (holder.postProfileImage.tag == post.postId && (context as? android.app.Activity)?.isDestroyed != true) {
                    // Reached only while the avatar still carries this post id and the Activity is
                    // alive; otherwise the fetched user is dropped and not cached.
                    val imgUrl = userDoc.getString("profileImage") ?: ""
                    val uName = userDoc.getString("username") ?: post.username
                    val newUser = User(post.uid, uName, profileImage = imgUrl)
                    // Only uid, username and image are filled in, and later binds of any post by
                    // this uid use this entry.
                    UserCache.globalUsers[post.uid] = newUser // Store it for next time

                    // This replaces the name that UserCache.getUsername supplied at the top of
                    // bind.
                    holder.usernameTv.text = uName

                    Glide.with(context)
                        .load( if (imgUrl.isNotEmpty()) imgUrl else R.drawable.ic_default_profile_avatar)
                        .signature(ObjectKey(UserCache.profileUpdateTimestamp.toString()))
                        .dontAnimate()
                        .circleCrop()
                        .into(holder.postProfileImage)
                }
            }
        }

        // mediaUrls wins when it has entries; imageUrl is a single-item fallback; with both empty
        // the media area is hidden.
        val mediaList = ArrayList<String>()
        if (post.mediaUrls.isNotEmpty()) {
            mediaList.addAll(post.mediaUrls)
        } else if (post.imageUrl.isNotEmpty()) {
            mediaList.add(post.imageUrl)
        }

        if (mediaList.isNotEmpty()) {
            holder.mediaContainer.visibility = View.VISIBLE

            // 400 dp converted to pixels; for example, density 2.75 gives 1100 px.
            val density = context.resources.displayMetrics.density
            val defaultHeightPx = (400 * density).toInt()
            // The height is written and layout requested only when it differs, so a normal rebind
            // does not trigger an extra layout pass.
            if (holder.mediaContainer.layoutParams.height != defaultHeightPx) {
                holder.mediaContainer.layoutParams.height = defaultHeightPx
                holder.mediaContainer.requestLayout()
            }
            // The pager fills the container's fixed height.
            if (holder.mediaViewPager.layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                holder.mediaViewPager.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                holder.mediaViewPager.requestLayout()
            }

            // All media is shown through the pager; the separate video view and its controls stay
            // hidden in both branches.
            holder.mediaViewPager.visibility = View.VISIBLE
            holder.postVideoView.visibility = View.GONE
            holder.videoControlsLayout.visibility = View.GONE
            holder.playPauseIcon.visibility = View.GONE

            // The adapter from this holder's earlier bind has releaseAllPlayers called on it
            // before the new adapter replaces it.
            val oldAdapter = holder.mediaViewPager.adapter as? MediaPagerAdapter
            oldAdapter?.releaseAllPlayers()

            // A double tap plays a heart animation and reacts; a single tap opens
            // PostDetailActivity with the post id. The heart first scales from 0 to 1.5 over 300
            // ms with an overshoot.
            val mediaAdapter = MediaPagerAdapter(
                context = context,
                urls = mediaList,
                onDoubleTapAction = {
                    holder.doubleTapHeartTv.visibility = View.VISIBLE
                    holder.doubleTapHeartTv.scaleX = 0f
                    holder.doubleTapHeartTv.scaleY = 0f
                    holder.doubleTapHeartTv.alpha = 1f

                    holder.doubleTapHeartTv.animate()
                        .scaleX(1.5f).scaleY(1.5f).alpha(1f)
                        .setDuration(300)
                        .setInterpolator(OvershootInterpolator())
                        .withEndAction {
                            // The second phase starts once the first ends: after a 200 ms delay
                            // the heart shrinks and fades over 200 ms, and then it is hidden.
                            holder.doubleTapHeartTv.animate()
                                .scaleX(0f).scaleY(0f).alpha(0f)
                                .setDuration(200)
                                .setStartDelay(200)
                                .withEndAction { holder.doubleTapHeartTv.visibility = View.GONE }
                                .start()
                        }
                        .start()


                    if (!post.likedUsers.contains(currentUid)) {
                        // A double tap only adds a reaction and never removes one; a user who has
                        // already reacted sees just the animation.
                        holder.reactBtnContainer.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1EEF5"))

                        // The same transaction as a tap: it redraws the row, keeps other users'
                        // reactions stored meanwhile and notifies only once the write succeeds.
                        saveReaction(holder, post, currentUid, DEFAULT_REACTION)
                    }
                },
                onSingleTapAction = {
                    val intent = Intent(context, PostDetailActivity::class.java)
                    intent.putExtra("postId", post.postId)
                    context.startActivity(intent)
                }
            )

            // Setting a new adapter rebuilds the pages from the first item.
            holder.mediaViewPager.adapter = mediaAdapter
            // For example, three URLs show three dots and one URL hides the dot row.
            holder.sliderDots.visibility = if (mediaList.size > 1) View.VISIBLE else View.GONE

            // Dots are built and tracked only for two or more items; a single item hides them.
            // The callback of this holder's earlier bind is unregistered first, so none pile up.
            holder.pageChangeCallback?.let { holder.mediaViewPager.unregisterOnPageChangeCallback(it) }
            holder.pageChangeCallback = null
            if (mediaList.size > 1) {
                generateSliderDots(holder.sliderDots, mediaList.size, context)
                // The callback is kept on the holder so that the next bind of this row can
                // unregister exactly this instance.
                holder.pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        updateSliderDots(holder.sliderDots, position)
                    }
                }
                holder.mediaViewPager.registerOnPageChangeCallback(holder.pageChangeCallback!!)
            }
        } else {
            // A post without media hides the container and everything inside it.
            holder.mediaContainer.visibility = View.GONE
            holder.mediaViewPager.visibility = View.GONE
            holder.postVideoView.visibility = View.GONE
            holder.videoControlsLayout.visibility = View.GONE
            holder.playPauseIcon.visibility = View.GONE
        }

        // The caption is reset to the collapsed two-line state on every bind, because a recycled
        // holder may still be expanded from another post.
        holder.captionTv.text = post.caption
        holder.captionTv.maxLines = 2
        holder.viewMoreTv.visibility = View.GONE
        holder.viewMoreTv.text = "more"

        // Runs after the next layout pass, when captionTv.layout and its ellipsis counts exist;
        // before that, layout can be null.
        holder.captionTv.post {
            val layout = holder.captionTv.layout
            if (layout != null) {
                val lines = layout.lineCount
                // Ellipsis on the last visible line means the caption was cut; for example, a
                // five-line caption limited to two lines shows "more".
                if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0) {
                    holder.viewMoreTv.visibility = View.VISIBLE
                }
            }
        }

        // maxLines itself is the toggle state: 2 means collapsed, and anything else means
        // expanded.
        holder.viewMoreTv.setOnClickListener {
            if (holder.captionTv.maxLines == 2) {
                holder.captionTv.maxLines = Integer.MAX_VALUE
                holder.viewMoreTv.text = "less"
            } else {
                holder.captionTv.maxLines = 2
                holder.viewMoreTv.text = "more"
            }
        }

        // One listener opens the author's profile from either the avatar or the name.
        val profileClickListener = View.OnClickListener {
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra("uid", post.uid)
            context.startActivity(intent)
        }
        holder.postProfileImage.setOnClickListener(profileClickListener)
        holder.usernameTv.setOnClickListener(profileClickListener)

        // The options sheet gets the bind-time position for its later notifyItemChanged and
        // removeAt calls.
        holder.optionsBtn.setOnClickListener { showModernOptionsSheet(context, post, currentUid, position) }

        // This block and the count below set a first state; bindReactionUi, at the end of bind,
        // redraws the same views from post.reactions.
        val isLiked = post.likedUsers.contains(currentUid)

        // bindReactionUi replaces this text with the larger of likes and likedUsers.size.
        holder.reactionsCountTv.text = FormatHelper.formatCount(post.likes)

        // A later setOnClickListener on reactionsCountTv in this method replaces this listener, so
        // a tap opens ReactionsHelper's sheet.
        holder.reactionsCountTv.setOnClickListener {
            showLikedUsersBottomSheet(context, post.likedUsers)
        }

        if (isLiked) {
            holder.reactImg.visibility = View.GONE
            holder.reactEmojiTv.visibility = View.VISIBLE
            // The default emoji is written only when the view is empty; bindReactionUi then writes
            // the stored emoji.
            if (holder.reactEmojiTv.text.isEmpty()) holder.reactEmojiTv.text = DEFAULT_REACTION
        } else {
            holder.reactEmojiTv.visibility = View.GONE
            holder.reactEmojiTv.text = ""
            holder.reactImg.visibility = View.VISIBLE
            holder.reactImg.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.text_primary))
        }

        // A tap toggles the reaction: a user in likedUsers removes it, and anyone else adds
        // DEFAULT_REACTION. Either way, the button pulses to 1.2 times its size and back over 100
        // ms each way.
        holder.reactBtnContainer.setOnClickListener {
            it.animate().scaleX(1.2f).scaleY(1.2f).setDuration(100).withEndAction {
                it.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
            }.start()

            // likedUsers is read at tap time rather than bind time, so it reflects any optimistic
            // change made since.
            if (post.likedUsers.contains(currentUid)) {
                handleUnlike(holder, post, currentUid)
            } else {
                handleReaction(holder, post, currentUid, DEFAULT_REACTION)
            }
        }

        // Returning true consumes the long press, so the click listener does not also fire.
        holder.reactBtnContainer.setOnLongClickListener {
            showReactionTray(context, holder, post, currentUid)
            true
        }

        // Share button listener
        holder.shareBtn.setOnClickListener {
            // A plain-text share of the author's name and a link built from postId, offered
            // through the system chooser.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "Check out ${post.username}'s workout on SnapGym!\nhttps://fitshare.example/post/${post.postId}")
            }
            context.startActivity(Intent.createChooser(shareIntent, "Share post to:"))
        }

        holder.reactionSummaryBar.setOnClickListener {
            ReactionsHelper.showReactionsBottomSheet(context, post)
        }

        // Both the summary bar and the count open the same reactions sheet for this post.
        holder.reactionsCountTv.setOnClickListener {
            ReactionsHelper.showReactionsBottomSheet(context, post)
        }

        // Runs last so the reaction views reflect post.reactions and likedUsers, overriding the
        // simpler state set above.
        bindReactionUi(holder, post, currentUid)

        // The whole comments collection is read only to count it; for example, 12 documents show
        // "View all 12 comments".
        firestore.collection("posts").document(post.postId).collection("comments").get()
            .addOnSuccessListener { snapshot ->
                if (holder.postProfileImage.tag != post.postId) return@addOnSuccessListener
                // A null or empty result hides the link.
                if (snapshot != null && !snapshot.isEmpty) {
                    holder.commentsTv.visibility = View.VISIBLE
                    holder.commentsTv.text = "View all ${FormatHelper.formatCount(snapshot.size())} comments"
                } else {
                    holder.commentsTv.visibility = View.GONE
                }
            }

        // The button and the count link open the same sheet, passing the holder so the sheet can
        // refresh its count.
        holder.commentBtn.setOnClickListener { openCommentsBottomSheet(context, post, holder) }
        holder.commentsTv.setOnClickListener { openCommentsBottomSheet(context, post, holder) }
    }

    /**
     * Shows the names and avatars of reacting users, opening their profiles on tap. At most the
     * first ten ids are queried, and rows appear in the order the query returns rather than the
     * order of likedUserIds.
     */
    private fun showLikedUsersBottomSheet(context: Context, likedUserIds: List<String>) {
        // An empty list shows no sheet at all.
        if (likedUserIds.isEmpty()) return

        val sheet = BottomSheetDialog(context)
        val scrollView = androidx.core.widget.NestedScrollView(context)
        val layout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(50, 40, 50, 40)
        }

        val title = TextView(context).apply {
            text = "Reactions"
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_primary))
            setPadding(0, 0, 0, 40)
        }
        layout.addView(title)

        // The placeholder is removed only when the query succeeds; on failure it stays in the open
        // sheet.
        val loading = TextView(context).apply { text = "Loading..."; setTextColor(Color.GRAY) }
        layout.addView(loading)
        scrollView.addView(layout)
        sheet.setContentView(scrollView)
        sheet.show()

        val topIds = likedUserIds.take(10)
        firestore.collection("users").whereIn(com.google.firebase.firestore.FieldPath.documentId(), topIds).get()
            .addOnSuccessListener { snapshot ->
                layout.removeView(loading)
                // An id with no user document produces no row, so fewer rows than ids can appear.
                for (doc in snapshot) {
                    val uName = doc.getString("username") ?: "User"
                    val pImg = doc.getString("profileImage") ?: ""
                    val uId = doc.id

                    val row = android.widget.LinearLayout(context).apply {
                        orientation = android.widget.LinearLayout.HORIZONTAL
                        gravity = android.view.Gravity.CENTER_VERTICAL
                        setPadding(0, 20, 0, 20)
                    }

                    val img = ImageView(context).apply {
                        layoutParams = android.widget.LinearLayout.LayoutParams(100, 100)
                        setBackgroundResource(R.drawable.profile_circle)
                    }

                    Glide.with(context)
                        .load(if (pImg.isNotEmpty()) pImg else R.drawable.ic_default_profile_avatar)
                        .signature(ObjectKey(UserCache.profileUpdateTimestamp.toString()))
                        .circleCrop()
                        .into(img)

                    val txt = TextView(context).apply {
                        text = uName
                        textSize = 16f
                        setPadding(40, 0, 0, 0)
                        setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_primary))
                    }

                    row.addView(img)
                    row.addView(txt)

                    // The sheet is dismissed before the profile opens, so going back returns to
                    // the feed.
                    row.setOnClickListener {
                        sheet.dismiss()
                        val intent = Intent(context, ProfileActivity::class.java)
                        intent.putExtra("uid", uId)
                        context.startActivity(intent)
                    }

                    layout.addView(row)
                }
            }
    }

    /**
     * Redraws the button, the summary emojis and the count from the Post alone, with no reads. It
     * is used both at bind and right after an optimistic change.
     */
    private fun bindReactionUi(holder: PostViewHolder, post: Post, currentUid: String) {
        // A user without a stored emoji is shown DEFAULT_REACTION.
        val currentReaction = post.reactions[currentUid] ?: DEFAULT_REACTION
        val reacted = post.likedUsers.contains(currentUid)
        // The larger of the two wins; for example, likes 3 with two uids in likedUsers shows 3.
        val reactionCount = maxOf(post.likes, post.likedUsers.size)

        if (reacted) {
            holder.reactImg.visibility = View.GONE
            holder.reactEmojiTv.visibility = View.VISIBLE
            holder.reactEmojiTv.text = currentReaction
        } else {
            holder.reactEmojiTv.visibility = View.GONE
            holder.reactEmojiTv.text = ""
            holder.reactImg.visibility = View.VISIBLE
            holder.reactImg.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.text_primary))
        }

        // Each liker maps to their emoji, duplicates are dropped and the first three kept in
        // likedUsers order. For example, likers a, b, c, d with reactions a 🔥 and c 👍 give "🔥 ❤️
        // 👍".
        val summaryEmojis = post.likedUsers
            .map { post.reactions[it] ?: DEFAULT_REACTION }
            .distinct()
            .take(3)
            .joinToString(" ")
        // With no likers, the joined string is empty and the default emoji is shown.
        holder.reactionSummaryEmojiTv.text = summaryEmojis.ifEmpty { DEFAULT_REACTION }
        holder.reactionsCountTv.text = FormatHelper.formatCount(reactionCount)
        // The bar is hidden only when the count is zero.
        holder.reactionSummaryBar.visibility = if (reactionCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * The only path that checks the emoji before saving; the tap handler and the legacy tray come
     * through here.
     */
    private fun handleReaction(holder: PostViewHolder, post: Post, currentUid: String, emote: String) {
        // For example, "🔥" passes unchanged and "💡" becomes DEFAULT_REACTION; "❤️" is not in the
        // list, but it equals DEFAULT_REACTION anyway.
        val safeEmote = if (emote in REACTION_EMOJIS) emote else DEFAULT_REACTION
        saveReaction(holder, post, currentUid, safeEmote)
    }

    /**
     * Adds or changes the current user's reaction. The local Post is changed and the row redrawn
     * first; a transaction then merges the change into the stored document; a notification follows
     * on success, and a toast reports failure.
     */
    private fun saveReaction(holder: PostViewHolder, post: Post, currentUid: String, emote: String) {
        // Without a signed-in uid, nothing changes locally or remotely.
        if (currentUid.isEmpty()) return

        // Computed from the local Post before it is changed; the transaction recomputes the same
        // decision from server data.
        val isNewReactionOptimistic = currentUid !in post.likedUsers
        val shouldNotifyOptimistic = isNewReactionOptimistic || post.reactions[currentUid] != emote
        if (isNewReactionOptimistic) {
            // Local data is updated at once so the button responds without waiting for the
            // network.
            post.likedUsers.add(currentUid)
        }
        post.reactions[currentUid] = emote
        // likes is kept equal to the list size; for example, likers [x] plus y gives [x, y] and
        // likes 2.
        post.likes = post.likedUsers.size
        // The tag set at bind tells whether this holder still shows the post.
        if (holder.itemView.tag == post.postId) {
            bindReactionUi(holder, post, currentUid)
        }

        val postRef = firestore.collection("posts").document(post.postId)
        // Firestore may run this lambda more than once under contention, so it derives everything
        // from the snapshot it reads. Lists are rebuilt from the stored document, so reactions
        // other users saved since the feed loaded are kept.
        firestore.runTransaction { transaction ->
            val snapshot = transaction.get(postRef)
            val likedUsers = ArrayList<String>()
            (snapshot.get("likedUsers") as? List<*>)?.filterIsInstance<String>()?.forEach { likedUsers.add(it) }
            val reactions = HashMap<String, String>()
            (snapshot.get("reactions") as? Map<*, *>)?.forEach { (key, value) ->
                if (key is String && value is String) reactions[key] = value
            }
            // Picking the same emoji again still writes, but it does not notify; for example,
            // stored 🔥 and chosen 🔥 gives shouldNotify false.
            val isNewReaction = currentUid !in likedUsers
            val shouldNotify = isNewReaction || reactions[currentUid] != emote

            if (isNewReaction) likedUsers.add(currentUid)
            reactions[currentUid] = emote

            // The stored likes is always written as the size of the merged likedUsers list, so the
            // two cannot disagree.
            transaction.update(
                postRef,
                mapOf(
                    "likes" to likedUsers.size,
                    "likedUsers" to likedUsers,
                    "reactions" to reactions
                )
            )

            // The merged lists are returned, but the success listener reads only shouldNotify.
            ReactionChange(likedUsers, reactions, shouldNotify)
        }.addOnSuccessListener { change ->
            if (change.shouldNotify) {
                // sendLikeNotification returns early when the reacting user owns the post.
                sendLikeNotification(currentUid, post.uid, post.postId, emote)
            }
        }.addOnFailureListener { e ->
            Toast.makeText(holder.itemView.context, "Couldn't save reaction. Try again.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Removes the current user's reaction locally first, then removes it in a transaction; it
     * never notifies.
     */
    private fun handleUnlike(holder: PostViewHolder, post: Post, currentUid: String) {
        if (currentUid.isEmpty()) return

        // Removing an absent uid or key leaves the lists unchanged, so a repeated tap is harmless
        // locally.
        post.likedUsers.remove(currentUid)
        post.reactions.remove(currentUid)
        post.likes = post.likedUsers.size
        if (holder.itemView.tag == post.postId) {
            bindReactionUi(holder, post, currentUid)
        }

        // Like saveReaction, the transaction rebuilds from the stored document and drops only the
        // current uid from both likedUsers and reactions.
        val postRef = firestore.collection("posts").document(post.postId)
        firestore.runTransaction { transaction ->
            val snapshot = transaction.get(postRef)
            val likedUsers = ArrayList<String>()
            (snapshot.get("likedUsers") as? List<*>)?.filterIsInstance<String>()
                ?.filter { it != currentUid }
                ?.forEach { likedUsers.add(it) }
            val reactions = HashMap<String, String>()
            (snapshot.get("reactions") as? Map<*, *>)?.forEach { (key, value) ->
                if (key is String && value is String && key != currentUid) reactions[key] = value
            }

            transaction.update(
                postRef,
                mapOf(
                    "likes" to likedUsers.size,
                    "likedUsers" to likedUsers,
                    "reactions" to reactions
                )
            )

            // shouldNotify is false, and no success listener reads it.
            ReactionChange(likedUsers, reactions, false)
        }.addOnFailureListener { e ->
            Toast.makeText(holder.itemView.context, "Couldn't remove reaction. Try again.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Updates without a transaction: likes is incremented locally, and the local count is written
     * next to an arrayUnion of the uid. Views change only after the write succeeds. A user already
     * counted gets no write, only a new emoji label and a notification.
     */
    private fun legacyHandleReaction(holder: PostViewHolder, post: Post, currentUid: String, emote: String) {
        val isLiked = post.likedUsers.contains(currentUid)
        if (!isLiked) {
            post.likes++
            post.likedUsers.add(currentUid)

            // arrayUnion adds the uid only when absent, while likes takes whatever the local Post
            // held.
            firestore.collection("posts").document(post.postId)
                .update(mapOf("likes" to post.likes, "likedUsers" to FieldValue.arrayUnion(currentUid)))
                .addOnSuccessListener {
                    holder.reactImg.visibility = View.GONE
                    holder.reactEmojiTv.visibility = View.VISIBLE
                    holder.reactEmojiTv.text = emote
                    holder.reactionsCountTv.text = FormatHelper.formatCount(post.likes)
                    sendLikeNotification(currentUid, post.uid, post.postId, emote)
                }
        } else {
            // This branch changes only the label and stores no emoji for the user.
            holder.reactEmojiTv.text = emote
            sendLikeNotification(currentUid, post.uid, post.postId, emote)
        }
    }

    /**
     * Mirror of legacyHandleReaction: likes is decremented locally and written next to an
     * arrayRemove of the uid, and the views reset after success.
     */
    private fun legacyHandleUnlike(holder: PostViewHolder, post: Post, currentUid: String) {
        post.likes--
        post.likedUsers.remove(currentUid)

        firestore.collection("posts").document(post.postId)
            .update(mapOf("likes" to post.likes, "likedUsers" to FieldValue.arrayRemove(currentUid)))
            .addOnSuccessListener {
                holder.reactEmojiTv.visibility = View.GONE
                holder.reactEmojiTv.text = ""
                holder.reactImg.visibility = View.VISIBLE
                holder.reactImg.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.text_primary))
                holder.reactionsCountTv.text = FormatHelper.formatCount(post.likes)
            }
    }

    /**
     * A small untitled dialog with a rounded, horizontally scrolling row of the six
     * REACTION_EMOJIS; tapping one closes the dialog and saves that emoji.
     */
    private fun showReactionTray(context: Context, holder: PostViewHolder, post: Post, currentUid: String) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val scrollContainer = HorizontalScrollView(context).apply {
            setPadding(18, 14, 18, 14)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 100f
                setColor(ContextCompat.getColor(context, R.color.bg_surface))
                setStroke(1, ContextCompat.getColor(context, R.color.divider))
            }
            elevation = 12f
            isHorizontalScrollBarEnabled = false
        }

        val emojiRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        // The tray's choices come from REACTION_EMOJIS itself, so saveReaction is called directly
        // without handleReaction's check.
        REACTION_EMOJIS.forEach { emoji ->
            val emojiView = TextView(context).apply {
                text = emoji
                textSize = 32f
                gravity = Gravity.CENTER
                setPadding(20, 10, 20, 10)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ContextCompat.getColor(context, R.color.bg_surface_variant))
                }
                setOnClickListener {
                    dialog.dismiss()
                    // Dismissing first means the tray closes even if the save later fails.
                    saveReaction(holder, post, currentUid, emoji)
                }
            }
            emojiRow.addView(emojiView)
        }

        scrollContainer.addView(emojiRow)
        dialog.setContentView(scrollContainer)
        dialog.show()
        // The window settings are applied after show, and they make the window transparent so only
        // the pill shape is visible, with a light 0.08 dim behind it.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setDimAmount(0.08f)
    }

    /**
     * Builds a similar tray with its own seven emojis and passes each choice through
     * handleReaction.
     */
    private fun legacyShowReactionTray(context: Context, holder: PostViewHolder, post: Post, currentUid: String) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val scrollContainer = HorizontalScrollView(context).apply {
            setPadding(20, 15, 20, 15)
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = 100f
                setColor(androidx.core.content.ContextCompat.getColor(context, R.color.bg_surface))
                setStroke(1, androidx.core.content.ContextCompat.getColor(context, R.color.divider))
            }
            isHorizontalScrollBarEnabled = false
        }

        val layout = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }

        // Through handleReaction, choices outside REACTION_EMOJIS, such as "💡", "😡" and "😢", are
        // saved as DEFAULT_REACTION.
        val emojis = listOf("👍", "❤️", "😂", "💡", "😡", "🔥", "😢")
        for (e in emojis) {
            val emojiView = TextView(context).apply {
                text = e
                textSize = 28f
                setPadding(20, 0, 20, 0)
                setOnClickListener {
                    dialog.dismiss()
                    // handleReaction maps the choice before saving.
                    handleReaction(holder, post, currentUid, e)
                }
            }
            layout.addView(emojiView)
        }

        scrollContainer.addView(layout)
        dialog.setContentView(scrollContainer)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setDimAmount(0.1f)
        dialog.show()
    }

    /**
     * The author gets edit caption, edit privacy and delete; anyone else gets only report. Each
     * choice dismisses the sheet before running its action.
     */
    private fun showModernOptionsSheet(context: Context, post: Post, currentUid: String, position: Int) {
        val sheet = BottomSheetDialog(context)
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(50, 40, 50, 40) }

        // Local helper that adds one bold, tappable line to the sheet's layout.
        fun addOption(text: String, color: String, onClick: () -> Unit) {
            // "#1E1E1E" is treated as a marker for the theme's text_primary colour; any other
            // value is parsed as a literal colour.
            val tv = TextView(context).apply { this.text = text; textSize = 18f; setPadding(0, 30, 0, 30); if (color == "#1E1E1E") setTextColor(ContextCompat.getColor(context, R.color.text_primary)) else setTextColor(Color.parseColor(color)); setTypeface(null, Typeface.BOLD); setOnClickListener { sheet.dismiss(); onClick() } }
            layout.addView(tv)
        }

        // Ownership is decided by comparing the post's uid with the signed-in uid.
        if (post.uid == currentUid) {
            addOption("Edit Caption", "#1E1E1E") { showEditCaptionDialog(context, post, position) }
            addOption("Edit Privacy", "#1E1E1E") { showPrivacyDialog(context, post, position) }
            addOption("Delete Post", "#E53935") { showDeleteDialog(context, post, position) }
        } else {
            addOption("Report Post", "#E53935") { sendReportToEmail(context, post, currentUid) }
        }
        sheet.setContentView(layout); sheet.show()
    }

    /**
     * A bottom sheet with a handle bar, a title, an input filled with the current caption, and a
     * save button.
     */
    private fun showEditCaptionDialog(context: Context, post: Post, position: Int) {
        val sheet = BottomSheetDialog(context)

        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 50, 60, 50)
            background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(context, R.color.bg_surface))
                // GradientDrawable takes four corner pairs from top-left clockwise, so only the
                // two top corners are rounded, by 60 px.
                cornerRadii = floatArrayOf(60f, 60f, 60f, 60f, 0f, 0f, 0f, 0f)
            }
        }

        // Stylish handlebar
        val handleBar = View(context).apply {
            layoutParams = LinearLayout.LayoutParams(120, 12).apply {
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                setMargins(0, 0, 0, 40)
            }
            background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(context, R.color.divider))
                cornerRadius = 6f
            }
        }
        layout.addView(handleBar)

        val titleTv = TextView(context).apply {
            text = "Edit Caption"
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 40) }
        }
        layout.addView(titleTv)

        val input = EditText(context).apply {
            setText(post.caption)
            // Place the cursor at the end of the text
            setSelection(post.caption.length)
            textSize = 15f
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            setHintTextColor(ContextCompat.getColor(context, R.color.text_hint))
            hint = "Write a caption..."
            background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(context, R.color.bg_surface_variant))
                cornerRadius = 24f
            }
            setPadding(40, 40, 40, 40)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 40) }
        }
        layout.addView(input)

        val saveBtn = TextView(context).apply {
            text = "Save Changes"
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#7442D8"))
                cornerRadius = 100f
            }
            setPadding(0, 36, 0, 36)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 20, 0, 20) }

            setOnClickListener {
                // Surrounding whitespace is trimmed, so a caption of only spaces counts as empty.
                val newCaption = input.text.toString().trim()
                // An empty caption is refused with a toast, and the sheet stays open.
                if (newCaption.isNotEmpty()) {
                    firestore.collection("posts").document(post.postId).update("caption", newCaption)
                        .addOnSuccessListener {
                            // The local Post and the row change only after the server write
                            // succeeds, and only then does the sheet close.
                            post.caption = newCaption; notifyItemChanged(position); Toast.makeText(context, "Caption Updated", Toast.LENGTH_SHORT).show(); sheet.dismiss()
                        }
                } else { Toast.makeText(context, "Caption cannot be empty", Toast.LENGTH_SHORT).show() }
            }
        }
        layout.addView(saveBtn)

        sheet.setContentView(layout)
        // Focus and keyboard are requested once the sheet is showing, when the input is attached
        // to a window.
        sheet.setOnShowListener {
            input.requestFocus()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
        sheet.show()
    }

    /**
     * A list dialog whose choice is written to the post's privacy field and, on success, to the
     * local Post.
     */
    private fun showPrivacyDialog(context: Context, post: Post, position: Int) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Edit Post Privacy")
        val options = arrayOf<CharSequence>("Public", "Followers Only", "Only Me")
        // The index maps to a stored value: 0 gives "public", 1 "followers" and 2 "only_me". For
        // example, choosing "Only Me" later shows the lock icon at bind.
        builder.setItems(options) { _, which ->
            val newPrivacy = when (which) { 1 -> "followers"; 2 -> "only_me"; else -> "public" }
            firestore.collection("posts").document(post.postId).update("privacy", newPrivacy)
                .addOnSuccessListener { post.privacy = newPrivacy; notifyItemChanged(position); Toast.makeText(context, "Privacy Updated", Toast.LENGTH_SHORT).show() }
        }
        builder.show()
    }

    /**
     * After confirmation, deletes the post document. On success it removes the row, then deletes
     * every notification that names this post.
     */
    private fun showDeleteDialog(context: Context, post: Post, position: Int) {
        AlertDialog.Builder(context).setTitle("Delete Post").setMessage("Are you sure you want to delete this post?").setPositiveButton("Delete") { _, _ ->
            firestore.collection("posts").document(post.postId).delete().addOnSuccessListener {
                // removeAt uses the bind-time position. notifyItemRangeChanged rebinds the rows
                // after it so their captured positions shift down by one.
                if (position != RecyclerView.NO_POSITION) { postList.removeAt(position); notifyItemRemoved(position); notifyItemRangeChanged(position, postList.size) }
                Toast.makeText(context, "Post Deleted", Toast.LENGTH_SHORT).show()
                // collectionGroup searches every notifications subcollection, so entries in all
                // users' lists are found, and they are deleted together in one batch.
                firestore.collectionGroup("notifications").whereEqualTo("postId", post.postId).get().addOnSuccessListener { querySnapshot ->
                    if (!querySnapshot.isEmpty) { val batch = firestore.batch(); for (doc in querySnapshot) { batch.delete(doc.reference) }; batch.commit() }
                }
            }
        }.setNegativeButton("Cancel", null).show()
    }

    /**
     * Reads the reporter's username, then posts a form with the post, owner, reporter and a fixed
     * reason to the report endpoint. ReportCallback handles the HTTP result.
     */
    private fun sendReportToEmail(context: Context, post: Post, reporterUid: String) {
        Toast.makeText(context, "Sending Report...", Toast.LENGTH_SHORT).show()
        // Only a failure of this Firestore read shows "Network Error"; the HTTP outcome is left to
        // ReportCallback.
        firestore.collection("users").document(reporterUid).get().addOnSuccessListener { userDoc ->
            val reporterUsername = userDoc.getString("username") ?: "Unknown User"
            val postOwnerUsername = post.username ?: "Unknown User"

            // OkHttp url-encodes each field, so names with spaces or symbols are sent intact.
            val formBody = okhttp3.FormBody.Builder()
                .add("postId", post.postId)
                .add("postOwnerUsername", postOwnerUsername)
                .add("reporterUid", reporterUid)
                .add("reporterUsername", reporterUsername)
                .add("reason", "Inappropriate Content")
                .build()

            val request = okhttp3.Request.Builder()
                .url("https://fitshare.example/api/report_post.php")
                .post(formBody)
                .build()

            // enqueue runs the call on OkHttp's own threads, so the main thread is not blocked.
            httpClient.newCall(request).enqueue(ReportCallback(context))

        }.addOnFailureListener { Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Opens the comment sheet: live comment list, reply and mention support, the user's avatar,
     * and sending. The snapshot listener is removed when the sheet closes.
     */
    private fun openCommentsBottomSheet(context: Context, post: Post, postHolder: PostViewHolder) {
        val bottomSheetDialog = BottomSheetDialog(context)
        val bottomSheetView = LayoutInflater.from(context).inflate(R.layout.layout_bottom_sheet_comments, null)
        bottomSheetDialog.setContentView(bottomSheetView)

        val commentsRecyclerView = bottomSheetView.findViewById<RecyclerView>(R.id.commentsRecyclerView)
        val mentionsContainer = bottomSheetView.findViewById<View>(R.id.mentionsContainer)
        val mentionsRecyclerView = bottomSheetView.findViewById<RecyclerView>(R.id.mentionsRecyclerView)
        val currentUserProfileImage = bottomSheetView.findViewById<ImageView>(R.id.currentUserProfileImage)
        val addCommentEt = bottomSheetView.findViewById<EditText>(R.id.addCommentEt)
        val sendCommentBtn = bottomSheetView.findViewById<ImageView>(R.id.sendCommentBtn)

        // Ensure the comment avatar also has the profile_circle background
        currentUserProfileImage.setBackgroundResource(R.drawable.profile_circle)

        // MentionsTouchListener is attached to the mention list's item touches.
        mentionsRecyclerView.addOnItemTouchListener(MentionsTouchListener())
        commentsRecyclerView.layoutManager = LinearLayoutManager(context)
        val commentList = ArrayList<Comment>()
        // Empty for a top-level comment; otherwise the id of the thread's top comment. It is
        // shared by the reply callback and the send button.
        var replyingToCommentId: String = ""
        val commentAdapter = CommentAdapter(commentList, false) { parentComment ->
            addCommentEt.setText("@${parentComment.username} ")
            addCommentEt.setSelection(addCommentEt.text.length)
            addCommentEt.requestFocus()
            // Replies stay one level deep: replying to reply B, whose parent is A, stores A as the
            // target, and replying to A itself also stores A.
            replyingToCommentId = if (parentComment.parentCommentId.isEmpty()) parentComment.commentId else parentComment.parentCommentId
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(addCommentEt, InputMethodManager.SHOW_IMPLICIT)
        }
        commentsRecyclerView.adapter = commentAdapter
        mentionsRecyclerView.layoutManager = LinearLayoutManager(context)
        val mentionList = ArrayList<User>()
        // Replaces the partial @name before the cursor with the chosen username plus a space, then
        // hides the suggestions.
        val mentionAdapter = MentionAdapter(mentionList) { selectedUser ->
            val text = addCommentEt.text.toString()
            val cursorPosition = addCommentEt.selectionStart
            // Searches backwards from just before the cursor; with the cursor at 0 the search
            // starts at -1 and finds nothing.
            val lastAtSymbol = text.lastIndexOf('@', cursorPosition - 1)
            if (lastAtSymbol != -1) {
                // For example, "hi @jo" with the cursor at 6 finds @ at 3 and becomes "hi @john ".
                val newText = text.substring(0, lastAtSymbol) + "@" + selectedUser.username + " " + text.substring(cursorPosition)
                addCommentEt.setText(newText)
                // The cursor lands after the inserted space: 3 + 4 + 2 = 9 in the example, the end
                // of "hi @john ".
                addCommentEt.setSelection(lastAtSymbol + selectedUser.username.length + 2)
            }
            mentionsContainer.visibility = View.GONE
        }
        mentionsRecyclerView.adapter = mentionAdapter
        addCommentEt.addTextChangedListener(MentionWatcher(addCommentEt, this, mentionsContainer, mentionList, mentionAdapter))

        val currentUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        firestore.collection("users").document(currentUid).get().addOnSuccessListener { userDoc ->
            val userImgUrl = userDoc.getString("profileImage") ?: ""
            Glide.with(context)
                .load(if (userImgUrl.isNotEmpty()) userImgUrl else R.drawable.ic_default_profile_avatar)
                .signature(ObjectKey(UserCache.profileUpdateTimestamp.toString()))
                .dontAnimate().circleCrop().into(currentUserProfileImage)
        }

        // Ordered oldest first, and each event rebuilds the whole list; an event with null
        // snapshots, such as an error, changes nothing.
        val commentsListener = firestore.collection("posts").document(post.postId).collection("comments")
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshots, _ ->
                if (snapshots != null) {
                    val newCommentList = ArrayList<Comment>()
                    for (doc in snapshots) {
                        val comment = doc.toObject(Comment::class.java)
                        // commentId is taken from the document id, and isEdited is read directly
                        // from the document, defaulting to false when absent.
                        comment.commentId = doc.id
                        comment.isEdited = doc.getBoolean("isEdited") ?: false
                        newCommentList.add(comment)
                    }
                    // The list scrolls to the newest comment, and the row's count link is
                    // refreshed from the same data.
                    commentAdapter.updateData(newCommentList)
                    if (newCommentList.isNotEmpty()) {
                        commentsRecyclerView.scrollToPosition(newCommentList.size - 1)
                        postHolder.commentsTv.visibility = View.VISIBLE
                        postHolder.commentsTv.text = "View all ${FormatHelper.formatCount(newCommentList.size)} comments"
                    } else {
                        postHolder.commentsTv.visibility = View.GONE
                    }
                }
            }
        // The listener lives only while the sheet is open; the row may show another post later.
        bottomSheetDialog.setOnDismissListener { commentsListener.remove() }

        // The user document is read again on each send, so the name and image stored on the
        // comment are current. The comment is written to a pre-created document, so commentId
        // equals its id.
        sendCommentBtn.setOnClickListener {
            val commentText = addCommentEt.text.toString().trim()
            if (commentText.isNotEmpty()) {
                // The send button stays disabled until the write succeeds or fails (or the user
                // read before it fails), which prevents a double tap from posting twice.
                sendCommentBtn.isEnabled = false
                firestore.collection("users").document(currentUid).get().addOnSuccessListener { userDoc ->
                    val currentUsername = userDoc.getString("username") ?: "user"
                    val currentUserImg = userDoc.getString("profileImage") ?: ""

                    // document() with no path creates a new id on the client before any write
                    // happens.
                    val docRef = firestore.collection("posts").document(post.postId).collection("comments").document()
                    val newComment = Comment(
                        commentId = docRef.id,
                        postId = post.postId,
                        uid = currentUid,
                        username = currentUsername,
                        profileImageUrl = currentUserImg,
                        text = commentText,
                        timestamp = System.currentTimeMillis(),
                        parentCommentId = replyingToCommentId
                    )
                    docRef.set(newComment).addOnSuccessListener {
                        // This call must come before replyingToCommentId is reset, because it
                        // reads the reply target.
                        handleCommentNotifications(currentUid, post.postId, post.uid, commentText, replyingToCommentId)
                        addCommentEt.setText("")
                        // The reply target clears only after a successful send; a failed send
                        // keeps it for the retry.
                        replyingToCommentId = ""
                        sendCommentBtn.isEnabled = true
                    }.addOnFailureListener { sendCommentBtn.isEnabled = true; Toast.makeText(context, "Failed to post", Toast.LENGTH_SHORT).show() }
                }.addOnFailureListener { sendCommentBtn.isEnabled = true; Toast.makeText(context, "Failed to post", Toast.LENGTH_SHORT).show() }
            }
        }
        bottomSheetDialog.show()
    }

    /**
     * Stores a "like" notification for the post owner, then reads the owner's token and the
     * sender's name and posts a push message. Each step runs only after the one before succeeds.
     */
    private fun sendLikeNotification(senderUid: String, postOwnerUid: String, postId: String, reactionType: String) {
        // Reacting to one's own post sends nothing.
        if (senderUid == postOwnerUid) return
        // Each reaction gets a fresh document, so changing an emoji adds another notification
        // rather than replacing one.
        val docRef = firestore.collection("users").document(postOwnerUid).collection("notifications").document()
        val notif = Notification(docRef.id, "like", senderUid, postOwnerUid, postId, reactionType, System.currentTimeMillis(), false, ArrayList())
        docRef.set(notif).addOnSuccessListener {
            Log.e("PUSH_DEBUG", "Step 1: Like Notification saved in database. Fetching token...")

            // The push is attempted only after the notification document is stored.
            firestore.collection("users").document(postOwnerUid).get().addOnSuccessListener { receiverDoc ->
                val receiverToken = receiverDoc.getString("fcmToken") ?: ""
                Log.e("PUSH_DEBUG", "Step 2: Receiver token present = ${receiverToken.isNotEmpty()}")

                // Without a token, only the stored notification remains, and no push is sent.
                if (receiverToken.isNotEmpty()) {

                    // Fetch the sender's name for the notification text
                    firestore.collection("users").document(senderUid).get().addOnSuccessListener { senderDoc ->
                        val firstName = senderDoc.getString("firstName") ?: ""
                        val lastName = senderDoc.getString("lastName") ?: ""
                        val fallbackUsername = senderDoc.getString("username") ?: "Someone"
                        // A first or last name wins, trimmed; for example, "Ana" with an empty
                        // last name gives "Ana". Both empty gives the username, or "Someone" if
                        // that is missing too.
                        val senderName = if (firstName.isEmpty() && lastName.isEmpty()) fallbackUsername else "$firstName $lastName".trim()

                        Log.e("PUSH_DEBUG", "Step 3: Sender Name = $senderName. Sending order to cPanel...")
                        // The emoji itself goes into the message; for example, "Ana reacted 🔥 to
                        // your post."
                        val bodyText = "$senderName reacted $reactionType to your post."

                            sendPushNotificationViaCpanel(receiverToken, "SnapGym", bodyText, "like", postId, senderUid)

                    }.addOnFailureListener { e ->
                        Log.e("PUSH_DEBUG", "Error: Failed to fetch sender details: ${e.message}")
                    }

                } else {
                    Log.e("PUSH_DEBUG", "Error: Token is EMPTY for this user in Firestore!")
                }
            }.addOnFailureListener { e ->
                Log.e("PUSH_DEBUG", "Error: Failed to fetch receiver document: ${e.message}")
            }
        }
    }

    private fun handleCommentNotifications(senderUid: String, postId: String, postOwnerUid: String, commentText: String, replyingToCommentId: String) {
        // Names are letters, digits and underscores after @; for example, "nice @sam_1!" yields
        // "sam_1". A name written twice is looked up and notified twice.
        val mentions = Regex("@[a-zA-Z0-9_]+").findAll(commentText).map { it.value.removePrefix("@") }.toList()
        // Every user whose username matches exactly is notified, except the sender.
        for (username in mentions) {
            firestore.collection("users").whereEqualTo("username", username).get().addOnSuccessListener { result ->
                for (doc in result) {
                    val mentionedUid = doc.id
                    if (mentionedUid != senderUid) sendIndividualNotification("mention", senderUid, mentionedUid, postId, commentText)
                }
            }
        }
        // A top-level comment notifies only the post owner, and only when someone else wrote it.
        if (replyingToCommentId.isEmpty()) {
            if (senderUid != postOwnerUid) sendIndividualNotification("comment", senderUid, postOwnerUid, postId, commentText)
        } else {
            firestore.collection("posts").document(postId).collection("comments").document(replyingToCommentId).get().addOnSuccessListener { doc ->
                val originalCommenterUid = doc.getString("uid") ?: return@addOnSuccessListener
                // The reply target is the thread's top comment, so its author gets "reply" even
                // when the tapped comment was a nested one. A target without a uid stops here and
                // notifies nobody.
                if (senderUid != originalCommenterUid) sendIndividualNotification("reply", senderUid, originalCommenterUid, postId, commentText)
                // The owner also gets "comment" unless the owner wrote the thread's top comment or
                // is the sender. For example, owner O, top comment by C and a reply by R notify C
                // and O.
                if (originalCommenterUid != postOwnerUid && senderUid != postOwnerUid) sendIndividualNotification("comment", senderUid, postOwnerUid, postId, commentText)
            }
        }
    }

    /**
     * Same three-step chain as sendLikeNotification, but the push text depends on type, and text
     * is stored on the notification.
     */
    private fun sendIndividualNotification(type: String, senderUid: String, receiverUid: String, postId: String, text: String) {
        val docRef = firestore.collection("users").document(receiverUid).collection("notifications").document()
        val notif = Notification(docRef.id, type, senderUid, receiverUid, postId, text, System.currentTimeMillis(), false, ArrayList())
        docRef.set(notif).addOnSuccessListener {
            Log.e("PUSH_DEBUG", "Step 1: $type Notification saved in database. Fetching token...")

            firestore.collection("users").document(receiverUid).get().addOnSuccessListener { receiverDoc ->
                val receiverToken = receiverDoc.getString("fcmToken") ?: ""
                Log.e("PUSH_DEBUG", "Step 2: Receiver token present = ${receiverToken.isNotEmpty()}")

                if (receiverToken.isNotEmpty()) {
                    firestore.collection("users").document(senderUid).get().addOnSuccessListener { senderDoc ->
                        val firstName = senderDoc.getString("firstName") ?: ""
                        val lastName = senderDoc.getString("lastName") ?: ""
                        val fallbackUsername = senderDoc.getString("username") ?: "Someone"
                        val senderName = if (firstName.isEmpty() && lastName.isEmpty()) fallbackUsername else "$firstName $lastName".trim()
                        // For example, a "comment" from Ana with text "Nice set" reads "Ana
                        // commented: Nice set"; an unknown type gets a generic line.
                        val bodyText = when (type) {
                            "follow" -> "$senderName started following you."
                            "reply" -> "$senderName replied to your comment."
                            "mention" -> "$senderName mentioned you in a comment."
                            "comment" -> "$senderName commented: $text"
                            else -> "$senderName interacted with you."
                        }
                        Log.e("PUSH_DEBUG", "Step 3: Sender Name = $senderName. Sending order to cPanel...")
                        sendPushNotificationViaCpanel(receiverToken, "SnapGym", bodyText, type, postId, senderUid)
                    }.addOnFailureListener { e ->
                        Log.e("PUSH_DEBUG", "Error: Failed to fetch sender details: ${e.message}")
                    }
                } else {
                    Log.e("PUSH_DEBUG", "Error: Token is EMPTY for this user in Firestore!")
                }
            }.addOnFailureListener { e ->
                Log.e("PUSH_DEBUG", "Error: Failed to fetch receiver document: ${e.message}")
            }
        }
    }

    /**
     * The blocking request runs on the IO dispatcher in GlobalScope, so it does not block the main
     * thread and is not cancelled when the screen closes.
     */
    private fun sendPushNotificationViaCpanel(targetFcmToken: String, title: String, body: String, type: String, postId: String, senderUid: String) {
        // Each call launches its own coroutine; nothing waits for it or reads a result.
        GlobalScope.launch(Dispatchers.IO) { sendPushNotificationCpanelRequest(targetFcmToken, title, body, type, postId, senderUid) }
    }

    /**
     * Blocking request; it is only called from the IO dispatcher above. The form is the same as
     * CommentAdapter's, and OkHttp url-encodes each field.
     */
    private fun sendPushNotificationCpanelRequest(token: String, title: String, body: String, type: String, postId: String, senderUid: String) {
        // Any exception, network or otherwise, is caught and printed, so a failed push never
        // reaches the caller and is not retried.
        try {
            val formBody = okhttp3.FormBody.Builder()
                .add("token", token)
                .add("title", title)
                .add("body", body)
                .add("type", type)
                .add("postId", postId)
                .add("senderUid", senderUid)
                .build()

            val request = okhttp3.Request.Builder()
                .url("https://push-backend.example/push_api/send_notification.php")
                .post(formBody)
                .build()

            // execute blocks until the server answers; use closes the response body after the
            // status is logged.
            httpClient.newCall(request).execute().use { response ->
                Log.e("PUSH_DEBUG", "Step 4: Push server answered ${response.code}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the dot row for count items and highlights the first. Any earlier dots are removed
     * first, so rebinding a row never stacks dots.
     */
    private fun generateSliderDots(sliderDots: LinearLayout, count: Int, context: Context) {
        sliderDots.removeAllViews()
        // One item gets no dots, matching the hidden row set in bind.
        if (count < 2) return
        for (i in 0 until count) {
            // Each dot is a 20 px grey oval with its own GradientDrawable, so updateSliderDots can
            // recolour one without touching the others.
            val dot = ImageView(context).apply { layoutParams = LinearLayout.LayoutParams(20, 20).apply { setMargins(8, 0, 8, 0) }; background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#E0E0E0")) } }
            sliderDots.addView(dot)
        }
        // Page 0 is highlighted, because a new pager adapter starts on the first page.
        updateSliderDots(sliderDots, 0)
    }

    /**
     * Colours the dot at position purple and all others grey; for example, position 2 of 4 lights
     * the third dot.
     */
    private fun updateSliderDots(sliderDots: LinearLayout, position: Int) {
        // The casts hold because generateSliderDots adds only ImageViews with GradientDrawable
        // backgrounds.
        for (i in 0 until sliderDots.childCount) { val dot = sliderDots.getChildAt(i) as ImageView; (dot.background as GradientDrawable).setColor(if (i == position) Color.parseColor("#5C00F2") else Color.parseColor("#E0E0E0")) }
    }

    override fun getItemCount(): Int = postList.size

    /**
     * Looks up every row view once per inflation, so binds only assign values and listeners.
     */
    class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val postProfileImage: ImageView = itemView.findViewById(R.id.postProfileImage)
        val usernameTv: TextView = itemView.findViewById(R.id.usernameTv)
        val streakTv: TextView = itemView.findViewById(R.id.streakTv)
        val followBtn: TextView = itemView.findViewById(R.id.followBtn)
        val timeTv: TextView = itemView.findViewById(R.id.timeTv)
        val privacyIcon: ImageView = itemView.findViewById(R.id.privacyIcon)
        val optionsBtn: ImageView = itemView.findViewById(R.id.optionsBtn)
        val mediaContainer: FrameLayout = itemView.findViewById(R.id.mediaContainer)
        val mediaViewPager: ViewPager2 = itemView.findViewById(R.id.mediaViewPager)
        val postVideoView: VideoView = itemView.findViewById(R.id.postVideoView)
        val playPauseIcon: ImageView = itemView.findViewById(R.id.playPauseIcon)
        val videoControlsLayout: LinearLayout = itemView.findViewById(R.id.videoControlsLayout)
        val muteIcon: ImageView = itemView.findViewById(R.id.muteIcon)
        val fullscreenIcon: ImageView = itemView.findViewById(R.id.fullscreenIcon)
        val sliderDots: LinearLayout = itemView.findViewById(R.id.sliderDots)
        val reactBtnContainer: FrameLayout = itemView.findViewById(R.id.reactBtnContainer)
        val reactImg: ImageView = itemView.findViewById(R.id.reactImg)
        val reactEmojiTv: TextView = itemView.findViewById(R.id.reactEmojiTv)
        val commentBtn: ImageView = itemView.findViewById(R.id.commentBtn)
        val shareBtn: ImageView = itemView.findViewById(R.id.shareBtn)
        val reactionSummaryBar: LinearLayout = itemView.findViewById(R.id.reactionSummaryBar)
        val reactionSummaryEmojiTv: TextView = itemView.findViewById(R.id.reactionSummaryEmojiTv)
        val reactionsCountTv: TextView = itemView.findViewById(R.id.reactionsCountTv)
        val captionTv: TextView = itemView.findViewById(R.id.captionTv)
        val viewMoreTv: TextView = itemView.findViewById(R.id.viewMoreTv)
        val commentsTv: TextView = itemView.findViewById(R.id.commentsTv)
        val doubleTapHeartTv: TextView = itemView.findViewById(R.id.doubleTapHeartTv)
        /**
         * Set in bind for multi-item posts and unregistered on the next bind, so a single callback
         * per row is registered at any time.
         */
        var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    }
}
