/*
 * Drives ProfileActivity for another user's profile and for one's own. It uses the backend reached
 * through TestSupport and the in-process BackendServer, which records every push it receives.
 * Users, posts and follow edges are seeded straight into the users collection, then the screen is
 * launched. Each step checks the views, the Firestore documents the screen writes (follow edges,
 * notifications, the cleared fcmToken) and the recorded pushes. Pushes are polled with waitUntil,
 * while Firestore writes are read back once idle has drained the looper.
 */
package com.zalroren.snapgym

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.github.chrisbanes.photoview.PhotoView
import com.zalroren.snapgym.TestSupport.app
import com.zalroren.snapgym.TestSupport.auth
import com.zalroren.snapgym.TestSupport.db
import com.zalroren.snapgym.TestSupport.done
import com.zalroren.snapgym.TestSupport.idle
import com.zalroren.snapgym.TestSupport.launch
import com.zalroren.snapgym.TestSupport.newPost
import com.zalroren.snapgym.TestSupport.newUser
import com.zalroren.snapgym.TestSupport.nextStarted
import com.zalroren.snapgym.TestSupport.toast
import com.zalroren.snapgym.TestSupport.unique
import com.zalroren.snapgym.TestSupport.waitUntil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Profile. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private fun user(uid: String) = db.collection("users").document(uid)
    /**
     * Builds the full name the screen should render: first and last name joined by one space. A
     * missing field would appear as "null" through string interpolation.
     */
    private fun name(uid: String) = user(uid).get().done().let { "${it.getString("firstName")} ${it.getString("lastName")}" }
    /**
     * Each follow relation is stored twice, under the follower's "following" and the followee's
     * "followers" subcollections. edge addresses one side of it.
     */
    private fun edge(from: String, list: String, to: String) = user(from).collection(list).document(to)
    private fun text(screen: ProfileActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun shown(screen: ProfileActivity, id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Returns the first recorded push matching both token and type, or null until the server has
     * received one.
     */
    private fun pushTo(token: String, type: String) = BackendServer.pushes.firstOrNull { it["token"] == token && it["type"] == type }

    // The first row of a list, laid out and bound
    private fun firstRow(list: RecyclerView): View {
        // RecyclerView creates no holders until it is measured and laid out. An exact 1080 width
        // and at most 2000 of height let position 0 get a holder, so the lookup below is non-null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 2000)
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    @Test
    fun othersProfileShowsDetailsNotifiesAndFollows() {
        val token = unique("fcm")
        val owner = newUser(
            fields = mapOf(
                "bio" to "Lifting daily", "mood" to "Pumped", "instagram" to "https://instagram.com/lifter",
                "currentStreak" to 3, "fcmToken" to token, "profileImage" to "https://res.cloudinary.com/demo/image/upload/me.jpg"
            )
        )
        // Two posts, so the count shown below is "2"; a set, because the grid's order is not
        // asserted.
        val posts = setOf(newPost(owner), newPost(owner))
        // Created last, so this is the signed-in viewer, while the owner is only seeded data.
        val me = newUser()
        val screen = launch<ProfileActivity>(Intent(app, ProfileActivity::class.java).putExtra("uid", owner))

        assertEquals(name(owner), text(screen, R.id.fullNameTv))
        assertEquals("@" + user(owner).get().done().getString("username"), text(screen, R.id.usernameTv))
        // The streak text is built from the seeded currentStreak of 3.
        assertEquals("🔥 3 Day Streak", text(screen, R.id.profileStreakTv))
        assertEquals("Lifting daily", text(screen, R.id.bioTv))
        assertEquals("Pumped", text(screen, R.id.moodTv))
        assertEquals("2", text(screen, R.id.postsCountTv))
        assertEquals("0", text(screen, R.id.followersCountTv))
        assertTrue(shown(screen, R.id.instagramBtn))
        // No linkedin field was seeded, so its button stays hidden; logout and edit show only on
        // one's own profile.
        assertFalse(shown(screen, R.id.linkedinBtn))
        assertFalse(shown(screen, R.id.logoutBtn) || shown(screen, R.id.editProfileBtn))
        screen.findViewById<View>(R.id.instagramBtn).performClick()
        val link = nextStarted()!!
        // Compares action and URL together as one pair, so a failure shows both.
        assertEquals(Intent.ACTION_VIEW to "https://instagram.com/lifter", link.action to link.dataString)

        // The visit is a notification and a push to the owner
        val visits = user(owner).collection("notifications").whereEqualTo("type", "profile_view").get().done()
        // Exactly one profile_view notification from the viewer: opening the screen writes it
        // once.
        assertEquals(listOf(me), visits.map { it.getString("senderUid") })
        waitUntil("profile view push") { pushTo(token, "profile_view") != null }
        assertEquals("${name(me)} viewed your profile.", pushTo(token, "profile_view")!!["body"])

        // Posts grid -> post detail; photo viewer; lists of others are private
        firstRow(screen.findViewById(R.id.recyclerView)).performClick()
        // The first grid row opens post detail with one of the two seeded ids.
        assertTrue(nextStarted()!!.getStringExtra("postId") in posts)
        screen.findViewById<View>(R.id.profileImage).performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<PhotoView>(R.id.photoView) != null)
        screen.findViewById<View>(R.id.statFollowersLayout).performClick()
        assertEquals("Followers list is private.", toast())

        // Follow: both edges, the count, a notification and a push
        val follow = screen.findViewById<TextView>(R.id.followProfileBtn)
        assertEquals("Follow", follow.text.toString())
        // Following writes both edges and raises the shown count from 0 to 1. It also leaves
        // exactly one follow notification from the viewer and sends a push.
        follow.performClick()
        idle()
        assertEquals("Following!", toast())
        assertEquals("Following", follow.text.toString())
        assertEquals("1", text(screen, R.id.followersCountTv))
        assertTrue(edge(me, "following", owner).get().done().exists() && edge(owner, "followers", me).get().done().exists())
        assertEquals(1, user(owner).collection("notifications").whereEqualTo("type", "follow").whereEqualTo("senderUid", me).get().done().size())
        waitUntil("follow push") { pushTo(token, "follow") != null }
        assertEquals("${name(me)} started following you.", pushTo(token, "follow")!!["body"])

        // Unfollow after confirming
        follow.performClick()
        // Tapping while already following asks for confirmation. The positive button unfollows,
        // removing both edges and lowering the count back to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Follow", follow.text.toString())
        assertEquals("0", text(screen, R.id.followersCountTv))
        assertFalse(edge(me, "following", owner).get().done().exists() || edge(owner, "followers", me).get().done().exists())
    }

    @Test
    fun ownProfileListsFollowsEditsAndLogsOut() {
        val friend = newUser()
        val other = newUser()
        val me = newUser(fields = mapOf("fcmToken" to unique("fcm")))
        edge(me, "following", friend).set(mapOf("timestamp" to 1L)).done()
        edge(me, "following", other).set(mapOf("timestamp" to 1L)).done()
        val screen = launch<ProfileActivity>()

        // The two seeded following edges give the count "2".
        assertEquals("2", text(screen, R.id.followingCountTv))
        assertTrue(shown(screen, R.id.logoutBtn) && shown(screen, R.id.editProfileBtn))
        assertFalse(shown(screen, R.id.followProfileBtn))
        // Visiting oneself notifies nobody
        assertTrue(user(me).collection("notifications").get().done().isEmpty)

        screen.findViewById<View>(R.id.statFollowingLayout).performClick()
        idle()
        // Tapping the following stat opens a sheet titled "Following" that lists both followed
        // users.
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Following", sheet.findViewById<TextView>(R.id.bottomSheetTitle).text.toString())
        val list = sheet.findViewById<RecyclerView>(R.id.usersRecyclerView)
        assertEquals(2, list.adapter!!.itemCount)
        firstRow(list).performClick()
        // Either followed user may be first, since the list's order is not asserted.
        assertTrue(nextStarted()!!.getStringExtra("uid") in setOf(friend, other))

        screen.findViewById<View>(R.id.editProfileBtn).performClick()
        assertEquals(EditProfileActivity::class.java.name, nextStarted()!!.component!!.className)

        // Log out clears the push token and signs out
        screen.findViewById<View>(R.id.logoutBtn).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Logging out from the profile mirrors the menu logout: the token is emptied, the user is
        // signed out, and login starts.
        assertEquals("", user(me).get().done().getString("fcmToken"))
        assertNull(auth.currentUser)
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
