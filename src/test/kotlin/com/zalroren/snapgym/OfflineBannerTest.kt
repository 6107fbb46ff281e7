package com.zalroren.snapgym

import android.app.Activity
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalroren.snapgym.TestSupport.app
import com.zalroren.snapgym.TestSupport.idle
import com.zalroren.snapgym.TestSupport.idleFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The offline banner. The host plays the network through the callback that SnapGymApp registers. */
@RunWith(RobolectricTestRunner::class)
class OfflineBannerTest {

    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)

    private fun lose() {
        // Every registered callback, the app's included, hears that the active network is lost.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        idle()
    }

    private fun regain() {
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        idleFor(400) // the slide-out animation ends and removes the banner
    }

    /**
     * Counts banners by their text anywhere in the view tree, so a duplicate banner counts as 2.
     */
    private fun banners(view: View): Int = when {
        view is TextView && view.text.toString() == "No Internet Connection" -> 1
        view is ViewGroup -> (0 until view.childCount).sumOf { banners(view.getChildAt(it)) }
        else -> 0
    }

    private fun banners(activity: Activity) = banners(activity.window.decorView)

    @Test
    fun bannerFollowsTheNetwork() {
        val screen = TestSupport.launch<LoginActivity>() // the device is online
        assertEquals(0, banners(screen))

        // Another network comes up before this one is lost: still online
        val other = ShadowNetwork.newInstance(7)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(other) }
        lose()
        assertEquals(0, banners(screen))

        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(other) }
        idle()
        // Losing the last network shows the banner.
        assertEquals(1, banners(screen))

        regain()
        assertEquals(0, banners(screen))
    }

    @Test
    fun screenResumedWhileOfflineGetsOneBanner() {
        // Built by hand so the test can pause it later.
        val first = Robolectric.buildActivity(LoginActivity::class.java).setup()
        idle()
        lose()
        lose() // a second loss adds no second banner
        assertEquals(1, banners(first.get()))

        // Opening the next screen pauses this one: its banner goes, the resumed one shows its own
        first.pause()
        assertEquals(0, banners(first.get()))
        // This screen is set up while offline and must show its own banner once resumed.
        val second = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        assertEquals(1, banners(second))

        regain()
        assertEquals(0, banners(second))
    }
}
