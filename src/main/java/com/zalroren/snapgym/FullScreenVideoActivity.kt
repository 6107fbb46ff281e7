/*
 * Plays the video at the "videoUrl" intent extra full screen, with standard playback controls and
 * looping. The close button finishes the activity. When the extra is missing, nothing is loaded.
 */
package com.zalroren.snapgym

import android.os.Bundle
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView

class FullScreenVideoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_video)
        supportActionBar?.hide()

        val videoUrl = intent.getStringExtra("videoUrl")
        val videoView = findViewById<VideoView>(R.id.fullscreenVideoView)
        val closeBtn = findViewById<ImageView>(R.id.closeFullscreenBtn)

        closeBtn.setOnClickListener { finish() } // Close screen on X click

        if (videoUrl != null) {
            videoView.setVideoPath(videoUrl)
            val mediaController = MediaController(this)
            mediaController.setAnchorView(videoView)
            videoView.setMediaController(mediaController)

            // Loop the video in full screen
            videoView.setOnPreparedListener { mp ->
                mp.isLooping = true
                videoView.start()
            }
        }
    }
}
