/*
 * Drives PostDetailActivity under Robolectric against the backend reached through TestSupport. A
 * post is seeded with newPost and opened by its id, and its one row is checked. The same screen is
 * then reopened three more times: after the post is deleted, with no id at all, and after
 * sign-out. Each time the test checks how the screen bails out, by toast and finish or by a
 * redirect.
 */
package com.zalroren.snapgym

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalroren.snapgym.TestSupport.app
import com.zalroren.snapgym.TestSupport.auth
import com.zalroren.snapgym.TestSupport.db
import com.zalroren.snapgym.TestSupport.done
import com.zalroren.snapgym.TestSupport.launch
import com.zalroren.snapgym.TestSupport.newPost
import com.zalroren.snapgym.TestSupport.newUser
import com.zalroren.snapgym.TestSupport.nextStarted
import com.zalroren.snapgym.TestSupport.toast
import com.zalroren.snapgym.TestSupport.unique
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Post detail. (Its actions are the feed's; PostActionsTest and CommentsTest drive them here.) */
@RunWith(RobolectricTestRunner::class)
class PostDetailTest {

    /**
     * A null id leaves the "postId" extra off the intent entirely, which is how the no-id case
     * further down is produced.
     */
    private fun detail(postId: String?) = Intent(app, PostDetailActivity::class.java).apply { postId?.let { putExtra("postId", it) } }

    @Test
    fun showsThePostAndClosesWhenItIsGone() {
        val authorName = unique("author")
        val author = newUser(authorName)
        val postId = newPost(author, mapOf("caption" to "Deadlift PR"))
        val reader = newUser()
        // The follow edge is written under the reader's own "following" subcollection before
        // launch, because the row's follow button is asserted right after the first bind. The
        // reader was created last by newUser, so it is the signed-in user.
        db.collection("users").document(reader).collection("following").document(author).set(mapOf("timestamp" to 1L)).done()

        val screen = launch<PostDetailActivity>(detail(postId))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Exactly one row: the detail list holds only the opened post.
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(authorName, row.findViewById<TextView>(R.id.usernameTv).text.toString())
        assertEquals("Deadlift PR", row.findViewById<TextView>(R.id.captionTv).text.toString())
        // The reader already follows the author
        assertEquals("Following", row.findViewById<TextView>(R.id.followBtn).text.toString())
        screen.findViewById<View>(R.id.backBtn).performClick()
        assertTrue(screen.isFinishing)

        // Deleting the document and relaunching with the same id exercises the missing-post path.
        // It ends in a toast and an immediate finish, and that toast differs from the no-id one
        // checked next.
        db.collection("posts").document(postId).delete().done()
        val gone = launch<PostDetailActivity>(detail(postId))
        assertEquals("This post no longer exists", toast())
        assertTrue(gone.isFinishing)

        val noId = launch<PostDetailActivity>(detail(null))
        assertEquals("Post not found", toast())
        assertTrue(noId.isFinishing)

        // Sign-out comes last because it changes shared auth state. The screen must hand off to
        // login, which is checked through the next started intent rather than a toast.
        auth.signOut()
        launch<PostDetailActivity>(detail(postId))
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
