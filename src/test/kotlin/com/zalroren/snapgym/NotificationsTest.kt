/*
 * Tests NotificationActivity and NotificationAdapter on notifications written straight into a
 * user's notifications subcollection. For paging, 18 notifications give a first page of 15 plus a
 * Load More row, and then the remaining 3. A tap marks the notification read and opens the post,
 * or the sender's profile for a profile view. Rows whose post or sender is gone show a dialog and
 * are deleted on screen and in the store. The last test rebinds one holder across positions to
 * check that a late sender read leaves the row showing its current notification.
 */
package com.zalroren.snapgym

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalroren.snapgym.TestSupport.db
import com.zalroren.snapgym.TestSupport.done
import com.zalroren.snapgym.TestSupport.idle
import com.zalroren.snapgym.TestSupport.launch
import com.zalroren.snapgym.TestSupport.newPost
import com.zalroren.snapgym.TestSupport.newUser
import com.zalroren.snapgym.TestSupport.nextStarted
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Notifications. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private fun inbox(uid: String) = db.collection("users").document(uid).collection("notifications")

    /**
     * The reference is made first so its generated id can be stored in the document as
     * notificationId and returned for later lookups; timestamp is a plain number that the ordering
     * follows.
     */
    private fun notify(uid: String, type: String, sender: String, postId: String, time: Long, text: String = ""): String {
        val ref = inbox(uid).document()
        ref.set(
            mapOf(
                "notificationId" to ref.id, "type" to type, "senderUid" to sender, "receiverUid" to uid,
                "postId" to postId, "text" to text, "timestamp" to time, "read" to false
            )
        ).done()
        return ref.id
    }

    // The row at an adapter position, scrolled into view and bound (its sender fetched)
    private fun row(list: RecyclerView, position: Int): View {
        // A row outside the viewport has no holder; scrolling binds it, and idling lets its sender
        // fetch finish before the !! and the text checks.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(row: View) = row.findViewById<TextView>(R.id.notificationText).text.toString()

    @Test
    fun newestFirstLoadMoreAndTapOpensPostOrProfile() {
        val sender = newUser()
        val me = newUser()
        val post = newPost(me)
        // Timestamps 1000 to 1016 carry the texts set 0 to set 16, and the profile view at 2000 is
        // newer than all of them. Newest first, row 0 is the profile view, row 1 is set 16, and
        // row 14 is set 3.
        val ids = (0 until 17).map { notify(me, "comment", sender, post, 1_000L + it, "set $it") }
        notify(me, "profile_view", sender, "", 2_000L)

        val list = launch<NotificationActivity>().findViewById<RecyclerView>(R.id.notificationsRecyclerView)
        // A page of 15, newest first, then the Load More row
        assertEquals(16, list.adapter!!.itemCount)
        assertTrue(text(row(list, 0)).endsWith(" viewed your profile."))
        assertTrue(text(row(list, 1)).endsWith(" commented: set 16"))
        val more = row(list, 15).findViewById<TextView>(R.id.loadMoreBtn)
        assertEquals("Load More", more.text.toString())
        more.performClick()
        idle()
        // The last page is short: its rows follow and the footer goes
        assertEquals(18, list.adapter!!.itemCount)
        assertTrue(text(row(list, 15)).endsWith(" commented: set 2"))
        assertTrue(text(row(list, 17)).endsWith(" commented: set 0"))

        // A tap marks the notification read and opens the post, or the sender's profile
        row(list, 1).performClick()
        idle()
        val detail = nextStarted()!!
        assertEquals(PostDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(post, detail.getStringExtra("postId"))
        // ids[16] is the set 16 notification at row 1; reading it back from the store shows the
        // tap stored read = true.
        assertEquals(true, inbox(me).document(ids[16]).get().done().getBoolean("read"))
        row(list, 0).performClick()
        idle()
        val profile = nextStarted()!!
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(sender, profile.getStringExtra("uid"))
    }

    @Test
    fun staleNotificationsAreRemovedWithAMessage() {
        val sender = newUser()
        val me = newUser()
        val gonePost = newPost(sender)
        // Created and then deleted, so the notification names a post id that no longer exists.
        db.collection("posts").document(gonePost).delete().done()
        val livePost = newPost(me)
        val postGone = notify(me, "like", sender, gonePost, 3_000L)
        // No user document exists under this sender uid.
        val senderGone = notify(me, "follow", "deleted_${sender}", "", 2_000L)
        val live = notify(me, "like", sender, livePost, 1_000L)

        val activity = launch<NotificationActivity>()
        val list = activity.findViewById<RecyclerView>(R.id.notificationsRecyclerView)
        // Stale rows still count at launch and are removed by the taps below.
        assertEquals(3, list.adapter!!.itemCount)
        // The deleted sender's row leaves its placeholder too
        assertEquals("Someone started following you.", text(row(list, 1)))
        assertEquals(View.VISIBLE, row(list, 1).findViewById<View>(R.id.contentLayout).visibility)

        fun tapFirstAndSee(title: String, message: String) {
            row(list, 0).performClick()
            idle()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(title, dialog.findViewById<TextView>(R.id.dialogTitle).text.toString())
            assertEquals(message, dialog.findViewById<TextView>(R.id.dialogMessage).text.toString())
            dialog.findViewById<View>(R.id.btnConfirm).performClick()
            assertFalse(dialog.isShowing)
        }
        // Each tap is on row 0, which after each removal is the next stale notification.
        tapFirstAndSee("Post Unavailable", "This post has been deleted by the owner.")
        assertFalse(inbox(me).document(postGone).get().done().exists())
        assertEquals(2, list.adapter!!.itemCount)

        tapFirstAndSee("Account Deleted", "This user has deleted their account.")
        assertFalse(inbox(me).document(senderGone).get().done().exists())
        // Only the live notification is left, on screen and in the store
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(listOf(live), inbox(me).get().done().documents.map { it.id })
        row(list, 0).performClick()
        idle()
        assertEquals(livePost, nextStarted()!!.getStringExtra("postId"))
    }

    @Test
    fun aRowReboundBeforeItsSenderLoadsKeepsItsNewNotification() {
        val me = newUser()
        val known = newUser()
        val slow = newUser()
        val activity = launch<NotificationActivity>()
        // Built directly with two notifications from different senders, so one holder can be bound
        // to both.
        val adapter = NotificationAdapter(
            activity, arrayListOf(Notification("n1", "like", known, me), Notification("n2", "follow", slow, me))
        ) {}
        val holder = adapter.createViewHolder(activity.findViewById(R.id.notificationsRecyclerView), 0)
        // The first bind and idle load the known sender; rebinding to 1 and back to 0 before
        // idling leaves both sender reads pending, and the row must still show the like when they
        // finish.
        adapter.bindViewHolder(holder, 0)
        idle()
        // Scrolled away and back before the other sender's read returns
        adapter.bindViewHolder(holder, 1)
        adapter.bindViewHolder(holder, 0)
        idle()
        assertTrue(text(holder.itemView).endsWith(" liked your post."))
    }
}
