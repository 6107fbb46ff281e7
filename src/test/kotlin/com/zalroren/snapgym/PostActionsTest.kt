/*
 * Tests PostAdapter's actions as shown by PostDetailActivity, mostly by clicking views in the
 * first row and reading back the post document, notifications and started intents. The viewer test
 * covers follow and confirmed unfollow, double-tap and tray reactions, the reactions sheet, share,
 * caption folding, the media pager's dots and reporting through BackendServer. Other tests check
 * when reactions notify, that a double tap merges with reactions stored meanwhile, and that a
 * dismissed comments sheet stops updating a rebound holder. The last test checks the owner's edit,
 * privacy and delete options, including removal of the post's notifications from every user's
 * list.
 */
package com.zalroren.snapgym

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.BackendServer
import com.zalroren.snapgym.utils.MediaPagerAdapter
import com.zalroren.snapgym.TestSupport.app
import com.zalroren.snapgym.TestSupport.db
import com.zalroren.snapgym.TestSupport.done
import com.zalroren.snapgym.TestSupport.idle
import com.zalroren.snapgym.TestSupport.launch
import com.zalroren.snapgym.TestSupport.newPost
import com.zalroren.snapgym.TestSupport.newUser
import com.zalroren.snapgym.TestSupport.nextStarted
import com.zalroren.snapgym.TestSupport.signIn
import com.zalroren.snapgym.TestSupport.toast
import com.zalroren.snapgym.TestSupport.unique
import com.zalroren.snapgym.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** A post's actions (PostAdapter), shown here by PostDetailActivity. */
@RunWith(RobolectricTestRunner::class)
class PostActionsTest {

    private fun openPost(postId: String): RecyclerView =
        launch<PostDetailActivity>(Intent(app, PostDetailActivity::class.java).putExtra("postId", postId)).findViewById(R.id.recyclerView)

    /**
     * Only laid-out holders are found; position 0 is the detail screen's post.
     */
    private fun RecyclerView.row(position: Int = 0): View = findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Clicks and then idles, so store writes and UI updates caused by the click finish before the
     * assertions.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A depth-first search for the first TextView whose text matches exactly, used to find sheet
     * and dialog entries by their label.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /**
     * The decor view of the most recently shown dialog, from which sheets and editors are
     * searched.
     */
    private fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun post(postId: String) = db.collection("posts").document(postId).get().done()

    /**
     * Sorted so the order of writes does not matter; each like notification's text holds the emoji
     * used.
     */
    private fun likeNotifications(uid: String) = db.collection("users").document(uid).collection("notifications")
        .whereEqualTo("type", "like").get().done().map { it.getString("text")!! }.sorted()

    /**
     * Two down/up pairs 150 ms apart, all sharing one down time, fall inside ViewConfiguration's
     * default double-tap timeout.
     */
    private fun doubleTap(view: View) {
        val t = SystemClock.uptimeMillis()
        listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)
            .forEach { (dt, action) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, 10f, 10f, 0)) }
        idle()
    }

    private fun pickFromTray(list: RecyclerView, emoji: String) {
        // A long press on the react button opens the emoji tray, and the emoji is then clicked by
        // its text.
        list.row().findViewById<View>(R.id.reactBtnContainer).performLongClick()
        idle()
        dialogView().withText(emoji)!!.performClick()
        idle()
    }

    @Test
    fun viewerFollowsReactsSharesAndReports() {
        val ownerName = unique("owner")
        val owner = newUser(ownerName)
        val video = "https://res.cloudinary.com/demo/video/upload/clip.mp4"
        // Five caption lines make the caption long enough to fold, and two media URLs, a photo
        // then a video, give two pager pages.
        val postId = newPost(owner, mapOf("caption" to "Squats\n".repeat(5),
            "mediaUrls" to arrayListOf("https://res.cloudinary.com/demo/image/upload/a.jpg", video)))
        val viewerName = unique("viewer")
        val viewer = newUser(viewerName)
        val list = openPost(postId)
        // A follow is checked as a pair: the owner in the viewer's following list and the viewer
        // in the owner's followers list.
        val following = db.collection("users").document(viewer).collection("following").document(owner)

        // Follow, then unfollow after confirming
        list.row().click(R.id.followBtn)
        assertEquals("Following $ownerName", toast())
        assertEquals("Following", list.row().text(R.id.followBtn))
        assertTrue(following.get().done().exists())
        assertTrue(db.collection("users").document(owner).collection("followers").document(viewer).get().done().exists())
        // single() requires exactly one notification for the owner, and it must be of type follow.
        assertEquals("follow", db.collection("users").document(owner).collection("notifications").get().done().single().getString("type"))
        list.row().click(R.id.followBtn)
        // Unfollowing asks for confirmation, and only the positive button performs it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Follow", list.row().text(R.id.followBtn))
        assertFalse(following.get().done().exists())

        // Double tap on the photo reacts with the heart
        doubleTap(list.row().findViewById(R.id.mediaImageView))
        // reactions maps each reacting uid to its emoji; the double tap gives the heart and one
        // like notification.
        assertEquals(mapOf(viewer to "❤️"), post(postId).get("reactions"))
        assertEquals("❤️", list.row().text(R.id.reactEmojiTv))
        assertEquals(listOf("❤️"), likeNotifications(owner))

        // The reactions sheet lists the reactor, whose row opens the profile
        list.row().click(R.id.reactionSummaryBar)
        val sheet = dialogView()
        assertEquals("1 person reacted", sheet.text(R.id.reactionSheetSubtitle))
        // Row 0 of the sheet's list is the only reactor.
        val reactor = sheet.findViewById<RecyclerView>(R.id.reactionsRecyclerView).row()
        assertEquals(viewerName, reactor.text(R.id.reactorUsernameTv))
        assertEquals("❤️", reactor.text(R.id.reactorEmojiTv))
        reactor.performClick()
        val profile = nextStarted()!!
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(viewer, profile.getStringExtra("uid"))

        // A tap takes the reaction back
        list.row().click(R.id.reactBtnContainer)
        // Taking the reaction back empties both likedUsers and reactions, and hides the row's
        // emoji and summary bar.
        assertEquals(emptyList<String>(), post(postId).get("likedUsers"))
        assertEquals(emptyMap<String, String>(), post(postId).get("reactions"))
        assertEquals(View.GONE, list.row().findViewById<View>(R.id.reactEmojiTv).visibility)
        assertEquals(View.GONE, list.row().findViewById<View>(R.id.reactionSummaryBar).visibility)

        // Share offers a link to the post
        list.row().click(R.id.shareBtn)
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The message argument makes a failure print the shared text.
        assertTrue(shared, shared.contains(postId))

        // A long caption folds out and back
        val caption = list.row().findViewById<TextView>(R.id.captionTv)
        assertEquals("more", list.row().text(R.id.viewMoreTv))
        assertEquals(View.VISIBLE, list.row().findViewById<View>(R.id.viewMoreTv).visibility)
        list.row().click(R.id.viewMoreTv)
        assertEquals("less", list.row().text(R.id.viewMoreTv))
        // Unfolded shows every line; folded back, the caption is capped at 2 lines.
        assertEquals(Int.MAX_VALUE, caption.maxLines)
        list.row().click(R.id.viewMoreTv)
        assertEquals(2, caption.maxLines)

        // Two media items: two dots; the second page is the video and lights the second dot
        val dots = list.row().findViewById<LinearLayout>(R.id.sliderDots)
        assertEquals(2, dots.childCount)
        val pager = list.row().findViewById<ViewPager2>(R.id.mediaViewPager)
        pager.currentItem = 1
        idle()
        val page = (pager.getChildAt(0) as RecyclerView).row(1)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.mediaPlayerView).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.mediaImageView).visibility)
        // The lit dot is a GradientDrawable filled with #5C00F2.
        assertEquals(Color.parseColor("#5C00F2"), (dots.getChildAt(1).background as GradientDrawable).color!!.defaultColor)
        // The video's page, bound again to the photo, keeps none of the video's controls
        val videoPage = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!
        (pager.adapter as MediaPagerAdapter).bindViewHolder(videoPage as MediaPagerAdapter.MediaHolder, 0)
        // After the video page is rebound to the photo, its mute indicator is hidden.
        assertEquals(View.GONE, videoPage.itemView.findViewById<View>(R.id.muteIndicator).visibility)

        // Someone else's post can only be reported
        list.row().click(R.id.optionsBtn)
        // The viewer's options have no delete entry.
        assertNull(dialogView().withText("Delete Post"))
        dialogView().withText("Report Post")!!.performClick()
        assertEquals("Sending Report...", toast())
        // The report reaches BackendServer only later, so the test polls for it; it must carry
        // both the reporter's and the owner's usernames.
        waitUntil("the report") { BackendServer.reports.any { it["postId"] == postId } }
        val report = BackendServer.reports.single { it["postId"] == postId }
        assertEquals(viewerName, report["reporterUsername"])
        assertEquals(ownerName, report["postOwnerUsername"])
        // The thank-you toast also comes later, so it is polled too.
        waitUntil("the report toast") { toast() == "Report sent. Thank you!" }
    }

    @Test
    fun reactionNotifiesOnFirstReactionAndOnSwitchOnly() {
        val owner = newUser()
        val other = newUser()
        // The post starts with one reaction from another user and likes = 1.
        val postId = newPost(owner, mapOf("likes" to 1, "likedUsers" to arrayListOf(other), "reactions" to hashMapOf(other to "🔥")))
        val viewer = newUser()
        val list = openPost(postId)

        // The first reaction, made by a tap, is the heart and notifies the owner once.
        list.row().click(R.id.reactBtnContainer)
        assertEquals(listOf("❤️"), likeNotifications(owner))
        pickFromTray(list, "💪")
        assertEquals("💪", list.row().text(R.id.reactEmojiTv))
        // Switching from the heart to 💪 notifies again, and picking 💪 a second time adds no
        // notification, so there are two in all.
        pickFromTray(list, "💪")
        assertEquals(listOf("❤️", "💪"), likeNotifications(owner))
        assertEquals(listOf(other, viewer), post(postId).get("likedUsers"))
        assertEquals(mapOf(other to "🔥", viewer to "💪"), post(postId).get("reactions"))
        // likes counts the reacting users: the other user and the viewer make 2, and taking the
        // reaction back returns it to 1.
        assertEquals(2L, post(postId).getLong("likes"))

        // Taking it back keeps the other user's reaction
        list.row().click(R.id.reactBtnContainer)
        assertEquals(listOf(other), post(postId).get("likedUsers"))
        assertEquals(mapOf(other to "🔥"), post(postId).get("reactions"))
        assertEquals(1L, post(postId).getLong("likes"))
        // The row's count follows the store: 1 after the take-back.
        assertEquals("1", list.row().text(R.id.reactionsCountTv))

        // Reacting to one's own post is stored but notifies nobody
        signIn(owner)
        val own = openPost(postId)
        pickFromTray(own, "🎉")
        assertEquals("🎉", (post(postId).get("reactions") as Map<*, *>)[owner])
        // Still 2 like notifications: the owner's own reaction added none.
        assertEquals(2, likeNotifications(owner).size)
    }

    @Test
    fun doubleTapKeepsAReactionStoredMeanwhile() {
        val owner = newUser()
        val other = newUser()
        val postId = newPost(owner, mapOf("imageUrl" to "https://res.cloudinary.com/demo/image/upload/a.jpg"))
        val viewer = newUser()
        val list = openPost(postId)
        // Written after the screen loaded the post, so the row's copy lacks the other reaction;
        // the double tap must keep it, giving 2 reactions and likes 2.
        db.collection("posts").document(postId)
            .update(mapOf("likes" to 1, "likedUsers" to arrayListOf(other), "reactions" to mapOf(other to "🔥"))).done()
        doubleTap(list.row().findViewById(R.id.mediaImageView))
        assertEquals(mapOf(other to "🔥", viewer to "❤️"), post(postId).get("reactions"))
        assertEquals(2L, post(postId).getLong("likes"))
    }

    @Test
    fun closedCommentsSheetNoLongerUpdatesTheRow() {
        val owner = newUser()
        val ids = listOf(newPost(owner), newPost(owner))
        val list = openPost(ids[0])
        // Built outside the activity over both posts, so one holder can be rebound from post 0 to
        // post 1.
        val adapter = PostAdapter(ArrayList(ids.map { id -> post(id).toObject(Post::class.java)!!.also { it.postId = id } }), ArrayList())
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 0)
        // The comments sheet is opened for post 0 and dismissed, and the holder is rebound to post
        // 1; a later comment on post 0 must then leave the comments text hidden.
        holder.itemView.click(R.id.commentBtn)
        ShadowDialog.getLatestDialog().dismiss()
        adapter.bindViewHolder(holder, 1)
        idle()
        db.collection("posts").document(ids[0]).collection("comments").add(Comment(uid = owner, text = "Nice", timestamp = 1L)).done()
        idle()
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.commentsTv).visibility)
    }

    @Test
    fun ownerEditsCaptionAndPrivacyAndDeletesWithItsNotifications() {
        val owner = newUser()
        val fan = newUser()
        val postId = newPost(owner)
        val otherPost = newPost(owner)
        // Notifications about the post sit in several users' lists
        for ((uid, about) in listOf(owner to postId, fan to postId, fan to otherPost)) {
            db.collection("users").document(uid).collection("notifications").add(Notification(type = "like", postId = about)).done()
        }
        signIn(owner)
        val list = openPost(postId)
        // The owner gets no follow button on their own post.
        assertEquals(View.GONE, list.row().findViewById<View>(R.id.followBtn).visibility)

        list.row().click(R.id.optionsBtn)
        assertNull(dialogView().withText("Report Post"))
        dialogView().withText("Edit Caption")!!.performClick()
        idle()
        val editor = dialogView()
        // The editor's input is found by the post's current caption.
        val input = editor.withText("Leg day") as EditText
        // A blank caption is refused, and surrounding spaces are trimmed when saving.
        input.setText("   ")
        editor.withText("Save Changes")!!.performClick()
        idle()
        assertEquals("Caption cannot be empty", toast())
        input.setText(" Chest day ")
        editor.withText("Save Changes")!!.performClick()
        idle()
        assertEquals("Caption Updated", toast())
        assertEquals("Chest day", post(postId).getString("caption"))
        assertEquals("Chest day", list.row().text(R.id.captionTv))

        list.row().click(R.id.optionsBtn)
        dialogView().withText("Edit Privacy")!!.performClick()
        idle()
        // Item 2 of the privacy list is stored as only_me.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        idle()
        assertEquals("Privacy Updated", toast())
        assertEquals("only_me", post(postId).getString("privacy"))

        list.row().click(R.id.optionsBtn)
        dialogView().withText("Delete Post")!!.performClick()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Post Deleted", toast())
        assertFalse(post(postId).exists())
        assertEquals(0, list.adapter!!.itemCount)
        // collectionGroup searches every notifications subcollection, so none left for postId
        // means every user's copy is gone, while the one for otherPost stays.
        assertTrue(db.collectionGroup("notifications").whereEqualTo("postId", postId).get().done().isEmpty)
        assertEquals(1, db.collectionGroup("notifications").whereEqualTo("postId", otherPost).get().done().size())
    }
}
