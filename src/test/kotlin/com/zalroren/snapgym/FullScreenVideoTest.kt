/*
 * Opens the full-screen video screen with a video URL extra and checks, through Robolectric's
 * VideoView shadow, that the view gets that path. It then fires the prepared callback with a fresh
 * MediaPlayer and checks that looping is on and playback has started. Last, it checks that the
 * close button finishes the activity.
 */
package com.zalroren.snapgym

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.VideoView
import com.zalroren.snapgym.TestSupport.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

/** The full-screen video. */
@RunWith(RobolectricTestRunner::class)
class FullScreenVideoTest {

    @Test
    fun playsTheVideoLoopingAndXCloses() {
        val url = "https://res.cloudinary.com/demo/video/upload/clip.mp4"
        val screen = launch<FullScreenVideoActivity>(
            Intent(TestSupport.app, FullScreenVideoActivity::class.java).putExtra("videoUrl", url)
        )
        val video = shadowOf(screen.findViewById<VideoView>(R.id.fullscreenVideoView))
        assertEquals(url, video.videoPath)

        // The player reports the clip ready: it plays, looping
        val player = MediaPlayer()
        // The shadow prepares no media itself, so the test calls the listener the activity
        // registered during launch; the looping and start checks depend on that listener being
        // set.
        video.onPreparedListener.onPrepared(player)
        assertTrue(player.isLooping)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        screen.findViewById<View>(R.id.closeFullscreenBtn).performClick()
        assertTrue(screen.isFinishing)
    }
}
