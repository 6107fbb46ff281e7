/*
 * Robolectric tests for FeedActivity: the post list and its privacy rules, pull to refresh, user
 * search, navigation, For You ordering, paging and the unread badge. Each test tags its posts with
 * a unique caption prefix, and captions() keeps only rows with that prefix, so posts made by other
 * tests do not affect what is compared. row() reads rows by creating and binding view holders
 * straight from the adapter, so rows that are not laid out can be read too. drag() fakes touch
 * with a down event, ten moves and an up event, then idles.
 */
package com.zalroren.snapgym

import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.BackendServer
import com.zalroren.snapgym.TestSupport.db
import com.zalroren.snapgym.TestSupport.done
import com.zalroren.snapgym.TestSupport.idle
import com.zalroren.snapgym.TestSupport.launch
import com.zalroren.snapgym.TestSupport.newPost
import com.zalroren.snapgym.TestSupport.newUser
import com.zalroren.snapgym.TestSupport.nextStarted
import com.zalroren.snapgym.TestSupport.unique
import com.zalroren.snapgym.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The feed, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {

    // Row i of a list, bound as the list binds it when scrolled there
    @Suppress("UNCHECKED_CAST")
    private fun row(list: RecyclerView, i: Int): View {
        // Creating a holder for the row's own view type and binding it at i gives the same view
        // the list would show.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
    }

    private fun texts(list: RecyclerView, id: Int) =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(id).text.toString() }

    private fun captions(feed: FeedActivity, tag: String) =
        texts(feed.findViewById(R.id.recyclerView), R.id.captionTv).filter { it.startsWith(tag) }

    /**
     * Writes only the follower's following edge; the feed tests need nothing more.
     */
    private fun follow(me: String, other: String) =
        db.collection("users").document(me).collection("following").document(other).set(mapOf("uid" to other)).done()

    // A finger dragging vertically on the view from y by dy
    private fun drag(view: View, y: Float, dy: Float) {
        // All events share the same down time. The moves come at 10 ms steps, each a tenth of dy
        // further, and the up comes at 120 ms at y + dy.
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..10) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0))
        idle()
    }

    @Test
    fun feedShowsPostsRefreshesSearchesAndNavigates() {
        val tag = unique("feed")
        val pal = unique("pal")
        val palLast = unique("Rowe")
        val friend = newUser(pal, mapOf("lastName" to palLast))
        newPost(friend, mapOf("caption" to "$tag first"))
        // An 8×8 PNG gives the image host real bytes to decode into a bitmap.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        val avatarUrl = "https://res.cloudinary.com/demo/image/upload/${unique("me")}.png"
        BackendServer.uploads[avatarUrl] = png.toByteArray()
        newUser(fields = mapOf("profileImage" to avatarUrl))
        val feed = launch<FeedActivity>()
        assertEquals(listOf("$tag first"), captions(feed, tag))

        // Top bar: my photo from the image host
        val avatar = feed.findViewById<ImageView>(R.id.topProfilePicBtn)
        // The top-bar photo loads asynchronously from the host, so the test polls until a
        // BitmapDrawable is set.
        waitUntil("avatar") { avatar.drawable is BitmapDrawable }

        // Pull to refresh shows a post made meanwhile. Robolectric runs the spinner's animation but
        // not the end-of-animation call a drawn frame makes, so the host makes that call.
        newPost(friend, mapOf("caption" to "$tag second"))
        val swipe = feed.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The spinner is the refresh layout's only ImageView child, and single() fails if that
        // changes.
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.single { it is ImageView }
        // A 600 px pull down from y 10 starts a refresh.
        drag(swipe, 10f, 600f)
        assertTrue(swipe.isRefreshing)
        // onAnimationEnd is not public, so it is invoked by reflection on the spinner. This lets
        // the refresh finish and the list reload.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        idle()
        assertFalse(swipe.isRefreshing)
        assertEquals(setOf("$tag first", "$tag second"), captions(feed, tag).toSet())

        // User search by username and by full name, any case; a result opens the profile
        val search = feed.findViewById<EditText>(R.id.searchEt)
        val users = feed.findViewById<RecyclerView>(R.id.usersRecyclerView)
        // The uppercase query still finds the lowercase username, so search ignores case.
        search.setText(pal.uppercase())
        // Typing a query swaps the feed for the user list, and clearing the query swaps it back.
        assertEquals(View.GONE, swipe.visibility)
        assertEquals(View.VISIBLE, users.visibility)
        assertEquals(listOf(pal), texts(users, R.id.usernameTv))
        // The query also matches the full name, first then last, in lowercase.
        search.setText("first ${palLast.lowercase()}")
        assertEquals(listOf(pal), texts(users, R.id.usernameTv))
        row(users, 0).performClick()
        val profile = nextStarted()!!
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        // The profile screen is opened with the chosen user's uid as the uid extra.
        assertEquals(friend, profile.getStringExtra("uid"))
        search.setText("")
        assertEquals(View.VISIBLE, swipe.visibility)
        assertEquals(View.GONE, users.visibility)

        // Bell and bottom navigation
        feed.findViewById<View>(R.id.notificationBellBtn).performClick()
        assertEquals(NotificationActivity::class.java.name, nextStarted()!!.component!!.className)
        feed.findViewById<View>(R.id.navPostLayout).performClick()
        assertEquals(UploadActivity::class.java.name, nextStarted()!!.component!!.className)
        feed.findViewById<View>(R.id.navBadgesLayout).performClick()
        assertEquals("Badges & Streaks coming soon!", TestSupport.toast())
        feed.findViewById<View>(R.id.navSearchLayout).performClick()
        // The search tab moves focus to the search field instead of opening another screen.
        assertTrue(search.hasFocus())
    }

    @Test
    fun privacyRulesInBothTabs() {
        val tag = unique("priv")
        val followed = newUser()
        val other = newUser()
        val me = newUser()
        follow(me, followed)
        // Nine posts: each of three authors posts once at each privacy level.
        for ((uid, who) in listOf(me to "mine", followed to "followed", other to "other")) {
            for (privacy in listOf("only_me", "followers", "public")) {
                newPost(uid, mapOf("caption" to "$tag $who $privacy", "privacy" to privacy))
            }
        }
        val feed = launch<FeedActivity>()
        val mineAndFollowed = setOf(
            "$tag mine only_me", "$tag mine followers", "$tag mine public", "$tag followed followers", "$tag followed public"
        )
        // For You shows every post of mine, the followed user's followers and public posts, and
        // only public posts from the other user.
        assertEquals(mineAndFollowed + "$tag other public", captions(feed, tag).toSet())

        feed.findViewById<View>(R.id.followingTab).performClick()
        idle()
        assertEquals("Following only", feed.findViewById<TextView>(R.id.feedStatusTv).text.toString())
        // Following drops the other user's public post and keeps everything else.
        assertEquals(mineAndFollowed, captions(feed, tag).toSet())

        feed.findViewById<View>(R.id.forYouTab).performClick()
        idle()
        assertEquals("Fresh lifts", feed.findViewById<TextView>(R.id.feedStatusTv).text.toString())
        assertEquals(mineAndFollowed + "$tag other public", captions(feed, tag).toSet())
    }

    @Test
    fun forYouPutsMyFreshPostFirst() {
        val tag = unique("fresh")
        val star = newUser()
        val me = newUser()
        follow(me, star)
        val now = System.currentTimeMillis()
        // The user's own older post is an hour old. The followed user's five posts each have 150
        // likes and are 1 to 5 seconds old.
        newPost(me, mapOf("caption" to "$tag old", "timestamp" to now - 3_600_000))
        for (i in 1..5) newPost(star, mapOf("caption" to "$tag star $i", "likes" to 150, "timestamp" to now - i * 1000))
        // This post has no timestamp set here. It still comes first, ahead of the liked posts.
        newPost(me, mapOf("caption" to "$tag mine"))
        val feed = launch<FeedActivity>()
        val first = row(feed.findViewById(R.id.recyclerView), 0)
        assertEquals("$tag mine", first.findViewById<TextView>(R.id.captionTv).text.toString())
    }

    @Test
    fun nextPageLoadsOnScrollWithoutDuplicates() {
        val tag = unique("page")
        val author = newUser()
        val base = System.currentTimeMillis()
        // Timestamps base+0 to base+44 give the 45 posts a strict order by time.
        for (i in 0 until 45) newPost(author, mapOf("caption" to "$tag $i", "timestamp" to base + i))
        newUser()
        val feed = launch<FeedActivity>()
        val firstPage = captions(feed, tag)
        // The first page holds 40 of the 45 posts.
        assertEquals(40, firstPage.size)

        val list = feed.findViewById<RecyclerView>(R.id.recyclerView)
        // The list is scrolled to its end, and then a drag makes the scroll events that load the
        // next page.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle()
        drag(list, list.height / 2f, 60f)
        // After the drag all 45 posts appear, each of them once.
        assertEquals((0 until 45).map { "$tag $it" }.sorted(), captions(feed, tag).sorted())
        // The next page goes below; the posts already shown keep their order
        assertEquals(firstPage, captions(feed, tag).take(40))
    }

    @Test
    fun unreadBadgeFollowsReadFlag() {
        val me = newUser()
        val feed = launch<FeedActivity>()
        val badge = feed.findViewById<View>(R.id.unreadBadge)
        assertEquals(View.GONE, badge.visibility)
        // The unread notification goes into the current user's inbox. The badge turns visible on
        // its own after an idle, with no reload.
        val note = db.collection("users").document(me).collection("notifications").document()
        note.set(mapOf("type" to "like", "receiverUid" to me, "read" to false, "timestamp" to 1L)).done()
        idle()
        assertEquals(View.VISIBLE, badge.visibility)
        // Setting read to true hides the badge again.
        note.update("read", true).done()
        idle()
        assertEquals(View.GONE, badge.visibility)
    }
}
