package com.zalroren.snapgym

import android.content.Intent
import com.zalroren.snapgym.TestSupport.auth
import com.zalroren.snapgym.TestSupport.db
import com.zalroren.snapgym.TestSupport.done
import com.zalroren.snapgym.TestSupport.launch
import com.zalroren.snapgym.TestSupport.newUser
import com.zalroren.snapgym.TestSupport.nextStarted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start and routing. */
@RunWith(RobolectricTestRunner::class)
class SplashTest {

    private fun routedTo(intent: Intent = Intent(TestSupport.app, SplashActivity::class.java)): String? {
        launch<SplashActivity>(intent)
        return nextStarted()?.component?.className
    }

    @Test
    fun routesByWhoIsSignedIn() {
        auth.signOut()
        assertEquals(LoginActivity::class.java.name, routedTo())

        newUser()
        assertEquals(FeedActivity::class.java.name, routedTo())

        // A signed-in user without a username is signed out and sent to log in
        val uid = newUser()
        db.collection("users").document(uid).update("username", "").done()
        assertEquals(LoginActivity::class.java.name, routedTo())
        assertNull(auth.currentUser)
        assertEquals("Incomplete account setup. Please log in again.", TestSupport.toast())
    }

    @Test
    fun pushTapOpensPostOrSendersProfile() {
        newUser()
        val like = Intent(TestSupport.app, SplashActivity::class.java).putExtra("type", "like").putExtra("postId", "p1")
        launch<SplashActivity>(like)
        val detail = nextStarted()!!
        assertEquals(PostDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("p1", detail.getStringExtra("postId"))

        val view = Intent(TestSupport.app, SplashActivity::class.java).putExtra("type", "profile_view").putExtra("senderUid", "u9")
        launch<SplashActivity>(view)
        val profile = nextStarted()!!
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("u9", profile.getStringExtra("uid"))
    }
}
