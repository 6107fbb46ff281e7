/*
 * Robolectric tests of the comments sheet opened from PostDetailActivity. Each test creates users
 * and posts through TestSupport, signs in, opens the sheet from the post row's comment button and
 * acts on it by clicks. The checks cover both what the sheet shows and what was stored: comment
 * documents, each user's notification types, and the pushes recorded by BackendServer. Each action
 * is followed by idle() before anything is checked.
 */
package com.zalroren.snapgym

import android.app.Dialog
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.zalroren.snapgym.TestSupport.app
import com.zalroren.snapgym.TestSupport.db
import com.zalroren.snapgym.TestSupport.done
import com.zalroren.snapgym.TestSupport.idle
import com.zalroren.snapgym.TestSupport.launch
import com.zalroren.snapgym.TestSupport.newPost
import com.zalroren.snapgym.TestSupport.newUser
import com.zalroren.snapgym.TestSupport.signIn
import com.zalroren.snapgym.TestSupport.toast
import com.zalroren.snapgym.TestSupport.unique
import com.zalroren.snapgym.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The comments sheet of a post. */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    /**
     * Set by every openSheet call, so checks on commentsTv always refer to the most recently
     * opened detail screen.
     */
    private lateinit var postRow: View

    /** Signs in as uid, opens the post and its comments sheet. */
    private fun openSheet(uid: String, postId: String): Dialog {
        signIn(uid)
        // Every call launches a new detail screen. Earlier sheets are not dismissed, which is why
        // the result is the latest dialog.
        val list = launch<PostDetailActivity>(Intent(app, PostDetailActivity::class.java).putExtra("postId", postId))
            .findViewById<RecyclerView>(R.id.recyclerView)
        postRow = list.findViewHolderForAdapterPosition(0)!!.itemView
        postRow.findViewById<View>(R.id.commentBtn).performClick()
        idle()
        // The dialog opened by the comment button is the latest one.
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.input() = findViewById<EditText>(R.id.addCommentEt)

    private fun Dialog.send(text: String? = null) {
        // Called with no text, it sends whatever is already in the input.
        text?.let { input().setText(it) }
        findViewById<View>(R.id.sendCommentBtn).performClick()
        idle()
    }

    /** The row (top level or reply) showing this comment text, or null. */
    private fun Dialog.row(text: String): View? {
        // A depth-first search for a visible commentTextTv with exactly this text. isShown makes
        // folded replies count as absent.
        fun find(v: View): View? = when {
            v.id == R.id.commentTextTv && (v as TextView).text.toString() == text && v.isShown -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var v = find(window!!.decorView) ?: return null
        // Climbs from the text view to the child of a RecyclerView, which is the row in either the
        // comment list or a nested reply list.
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun comments(postId: String) = db.collection("posts").document(postId).collection("comments").get().done()

    private fun types(uid: String) =
        db.collection("users").document(uid).collection("notifications").get().done().map { it.getString("type")!! }.sorted()

    private fun pushTo(token: String): Map<String, String> {
        // Pushes arrive asynchronously, so the test waits for one. single then fails if more than
        // one push went to the token.
        waitUntil("a push to $token") { BackendServer.pushes.any { it["token"] == token } }
        return BackendServer.pushes.single { it["token"] == token }
    }

    @Test
    fun commentsRepliesAndMentionsNotifyOwnerParentAndMentioned() {
        // Each named user gets fcmToken "token-<name>", so pushes can be matched to a user by
        // token.
        val token = { name: String -> mapOf("fcmToken" to "token-$name") }
        val ownerName = unique("owner")
        val owner = newUser(ownerName, token(ownerName))
        val fanName = unique("fan")
        val fan = newUser(fanName, token(fanName))
        val palName = unique("mentionpal")
        val pal = newUser(palName, token(palName))
        // The coach gets no token and no name, and only acts as the replier.
        val coach = newUser()
        val postId = newPost(owner)

        var sheet = openSheet(fan, postId)
        sheet.send("Great depth")
        val top = comments(postId).single()
        assertEquals(fan, top.getString("uid"))
        // A top-level comment stores an empty parentCommentId.
        assertEquals("", top.getString("parentCommentId"))
        assertTrue(sheet.row("Great depth")!!.isShown)
        assertEquals("", sheet.input().text.toString())
        // The post row's count updates without reopening the screen.
        assertEquals("View all 1 comments", postRow.findViewById<TextView>(R.id.commentsTv).text.toString())
        assertEquals(listOf("comment"), types(owner))
        val toOwner = pushTo("token-$ownerName")
        assertEquals("comment", toOwner["type"])
        assertEquals(postId, toOwner["postId"])
        assertEquals(fan, toOwner["senderUid"])
        // The body names the commenter and quotes the comment text.
        assertEquals("First ${fanName.replaceFirstChar { it.uppercase() }} commented: Great depth", toOwner["body"])

        // A reply starts with the parent's name; typing "@" and a prefix suggests the matching user,
        // and a prefix that no one has shows no suggestions
        sheet = openSheet(coach, postId)
        sheet.row("Great depth")!!.click(R.id.replyBtn)
        assertEquals("@$fanName ", sheet.input().text.toString())
        // No user is expected to have the prefix "zzq", so the suggestions stay hidden.
        sheet.input().append("@zzq")
        idle()
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.mentionsContainer).visibility)
        // Removes the four characters "@zzq" and leaves "@<fan> " so the next mention starts a
        // fresh word.
        sheet.input().text.delete(sheet.input().length() - 4, sheet.input().length())
        // The prefix is the pal's name minus its last character, which should match only the pal.
        sheet.input().append("@" + palName.dropLast(1))
        idle()
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.mentionsContainer).visibility)
        val suggestions = sheet.findViewById<RecyclerView>(R.id.mentionsRecyclerView)
        assertEquals(1, suggestions.adapter!!.itemCount)
        val suggestion = suggestions.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("@$palName", suggestion.findViewById<TextView>(R.id.mentionUsernameTv).text.toString())
        suggestion.performClick()
        idle()
        // Picking a suggestion replaces the typed prefix with the full name plus a space, and it
        // hides the list.
        assertEquals("@$fanName @$palName ", sheet.input().text.toString())
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.mentionsContainer).visibility)
        sheet.input().append("nice")
        sheet.send()

        val replyText = "@$fanName @$palName nice"
        // The reply is the only comment besides the first one.
        val reply = comments(postId).single { it.id != top.id }
        assertEquals(top.id, reply.getString("parentCommentId"))
        assertEquals(replyText, reply.getString("text"))
        // Replies sit under their comment, folded
        assertNull(sheet.row(replyText))
        // Unfolding the replies shows the reply row.
        sheet.row("Great depth")!!.click(R.id.viewRepliesTv)
        assertTrue(sheet.row(replyText)!!.isShown)

        // The parent commenter hears of the reply (and of the "@" the reply starts with), the owner of a comment
        assertEquals(listOf("mention", "reply"), types(fan))
        // The post owner gets a second "comment" for the reply, and nothing for the mentions in
        // it.
        assertEquals(listOf("comment", "comment"), types(owner))
        assertEquals(listOf("mention"), types(pal))
        // The sender of the reply gets no notification.
        assertEquals(emptyList<String>(), types(coach))
        // The fan gets two pushes for one reply: one as the parent commenter and one for the "@"
        // mention.
        waitUntil("pushes for the reply") { BackendServer.pushes.count { it["token"] == "token-$fanName" } == 2 }
        assertEquals(setOf("mention", "reply"), BackendServer.pushes.filter { it["token"] == "token-$fanName" }.map { it["type"] }.toSet())
        assertEquals("mention", pushTo("token-$palName")["type"])
    }

    @Test
    fun aCommentIsLikedEditedAndDeleted() {
        val owner = newUser()
        val author = newUser()
        val postId = newPost(owner)
        var sheet = openSheet(author, postId)
        sheet.send("Form check?")

        // Someone else sees no options but can like it, and take the like back
        sheet = openSheet(owner, postId)
        // Only the author of a comment sees the options button.
        assertEquals(View.GONE, sheet.row("Form check?")!!.findViewById<View>(R.id.commentOptionsBtn).visibility)
        sheet.row("Form check?")!!.click(R.id.commentLikeBtn)
        var row = sheet.row("Form check?")!!
        // A like shows the filled heart and a count of 1, and stores the liker in likedUsers.
        assertEquals("❤️", row.findViewById<TextView>(R.id.commentLikeBtn).text.toString())
        assertEquals("1", row.findViewById<TextView>(R.id.commentLikesCountTv).text.toString())
        assertEquals(listOf(owner), comments(postId).single().get("likedUsers"))
        assertEquals(listOf("comment_like"), types(author))
        row.click(R.id.commentLikeBtn)
        // A second tap undoes the like: the count returns to 0 and the heart empties.
        assertEquals(0L, comments(postId).single().getLong("likes"))
        assertEquals("🤍", sheet.row("Form check?")!!.findViewById<TextView>(R.id.commentLikeBtn).text.toString())

        // The author edits it: the row says it was edited, also when opened again, and so do the details
        sheet = openSheet(author, postId)
        sheet.row("Form check?")!!.click(R.id.commentOptionsBtn)
        // The options menu is itself a dialog, and Edit opens another one with the editor.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.menuEditComment).performClick()
        val editor = ShadowDialog.getLatestDialog()
        editor.findViewById<EditText>(R.id.editCommentInput).setText("Form check, please")
        editor.findViewById<View>(R.id.btnSaveEdit).performClick()
        idle()
        assertEquals("Comment updated", toast())
        assertEquals(View.VISIBLE, sheet.row("Form check, please")!!.findViewById<View>(R.id.commentEditedTv).visibility)
        // Reopening the sheet shows that the edited flag was stored, not just shown in the row.
        sheet = openSheet(author, postId)
        row = sheet.row("Form check, please")!!
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.commentEditedTv).visibility)
        row.click(R.id.commentOptionsBtn)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.menuDetails).performClick()
        val details = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogMessage).text.toString()
        assertTrue(details, details.endsWith("Edited: Yes"))

        // Deleting it after confirming empties the list
        sheet.row("Form check, please")!!.click(R.id.commentOptionsBtn)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.menuDeleteComment).performClick()
        // The delete happens only through this confirm button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()
        idle()
        assertTrue(comments(postId).isEmpty)
        assertNull(sheet.row("Form check, please"))
        // With no comments left, the post row hides its comment count.
        assertEquals(View.GONE, postRow.findViewById<View>(R.id.commentsTv).visibility)
    }

    @Test
    fun commentNotificationRule() {
        val ownerName = unique("owner")
        val owner = newUser(ownerName)
        val fanName = unique("fan")
        val fan = newUser(fanName)
        val postId = newPost(owner)

        // The owner's own comment notifies nobody
        var sheet = openSheet(owner, postId)
        sheet.send("Thanks all")
        // A comment on your own post notifies nobody.
        assertEquals(emptyList<String>(), types(owner))

        // A reply to the owner's comment reaches the owner once
        sheet = openSheet(fan, postId)
        sheet.row("Thanks all")!!.click(R.id.replyBtn)
        sheet.send("Same here")
        // A reply to the owner's comment produces one "reply" for the owner, not a "comment" as
        // well.
        assertEquals(listOf("reply"), types(owner))

        // Mentions reach everyone named but the sender
        sheet.send("Hi @$ownerName and @$fanName")
        // The same sheet sends a top-level comment, which gives the owner "comment" and "mention".
        // The fan mentions themself and gets nothing.
        assertEquals(listOf("comment", "mention", "reply"), types(owner))
        assertEquals(emptyList<String>(), types(fan))

        // The owner's reply reaches the parent commenter only
        sheet = openSheet(owner, postId)
        sheet.row("Hi @$ownerName and @$fanName")!!.click(R.id.replyBtn)
        sheet.send("Sure")
        // The owner's reply notifies the fan as parent commenter. The owner, as sender, gets
        // nothing new.
        assertEquals(listOf("reply"), types(fan))
        assertEquals(listOf("comment", "mention", "reply"), types(owner))

        // A reply to a reply joins the same thread, one level deep
        sheet.row("Thanks all")!!.click(R.id.viewRepliesTv)
        sheet.row("Same here")!!.click(R.id.replyBtn)
        sheet.send("Welcome")
        val all = comments(postId).associateBy { it.getString("text") }
        // A reply to a reply is stored under the top-level comment, so threads stay one level
        // deep.
        assertEquals(all["Thanks all"]!!.id, all["Welcome"]!!.getString("parentCommentId"))
    }

    @Test
    fun aRowReboundBeforeItsUserLoadsKeepsItsNewComment() {
        val knownName = unique("known")
        val known = newUser(knownName)
        val slow = newUser()
        // The adapter is built directly with two comments: one by the known user and one by a
        // second user whose read may finish later.
        val adapter = CommentAdapter(arrayListOf(Comment("c1", "p", known, knownName), Comment("c2", "p", slow, "slow")), false) {}
        val holder = adapter.createViewHolder(FrameLayout(ContextThemeWrapper(app, R.style.Theme_SnapGym)), 0)
        adapter.bindViewHolder(holder, 0)
        idle()
        // Scrolled away and back before the other user's read returns
        adapter.bindViewHolder(holder, 1)
        adapter.bindViewHolder(holder, 0)
        idle()
        assertEquals(knownName, holder.usernameTv.text.toString())
    }
}
