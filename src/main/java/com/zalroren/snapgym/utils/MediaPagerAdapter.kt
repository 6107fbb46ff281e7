/*
 * Shows a pager of URLs, each as an image loaded with Glide or as a video played by its own
 * ExoPlayer, chosen by substrings in the URL. onBindViewHolder builds each video page's player and
 * stores it in players under the page position. It also wires the player's state callbacks to the
 * spinner, play indicator, replay overlay and mute toggle. The host drives playback with
 * playPlayer and pauseAllPlayers and frees players with releasePlayer, releaseAllPlayers and
 * onViewRecycled, all keyed by that same position. Taps go through a GestureDetector: double taps
 * reach onDoubleTapAction on every page, single taps only on images.
 */
package com.zalroren.snapgym.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.zalroren.snapgym.R

class MediaPagerAdapter(
    private val context: Context,
    private val urls: ArrayList<String>,
    private val onDoubleTapAction: () -> Unit,
    private val onSingleTapAction: () -> Unit
) : RecyclerView.Adapter<MediaPagerAdapter.MediaHolder>() {

    // Map to store players for each position for cleanup on recycle
    val players = HashMap<Int, ExoPlayer>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false)
        return MediaHolder(view)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: MediaHolder, position: Int) {
        // Holders are reused across pages, so every overlay is hidden first and this page's type
        // then decides which ones reappear.
        val url = urls[position]
        
        // Initial reset
        holder.mediaImageView.visibility = View.GONE
        holder.mediaPlayerView.visibility = View.GONE
        holder.playIndicator.visibility = View.GONE
        holder.progressBar.visibility = View.GONE
        holder.watchAgainOverlay.visibility = View.GONE
        holder.muteIndicator.visibility = View.GONE
        
        // The checks match anywhere in the URL, so a query or path segment containing one of these
        // strings also counts as video; everything else is treated as an image.
        val isVideo = url.contains(".mp4") || url.contains(".mov") || url.contains(".webm") || url.contains("/video/")

        if (isVideo) {
            holder.mediaPlayerView.visibility = View.VISIBLE
            holder.progressBar.visibility = View.GONE
            holder.watchAgainOverlay.visibility = View.GONE
            holder.muteIndicator.visibility = View.VISIBLE
            
            // A new player is built on every bind and stored under this position, the key that the
            // release, pause and play methods use to find it.
            val player = ExoPlayer.Builder(context).build()
            players[position] = player
            holder.mediaPlayerView.player = player
            
            val mediaItem = MediaItem.fromUri(Uri.parse(url))
            player.setMediaItem(mediaItem)
            player.repeatMode = Player.REPEAT_MODE_OFF
            // Prepared but not started: loading begins now, while playback waits for playPlayer or
            // a tap on the player view.
            player.playWhenReady = false
            player.prepare()
            // Mute state lives in this closure, so each bind starts unmuted at volume 1 and the
            // toggle flips between 0 and 1 with a matching icon.
            var isMuted = false
            player.volume = 1f
            holder.muteIndicator.setImageResource(android.R.drawable.ic_lock_silent_mode_off)
            holder.muteIndicator.setOnClickListener {
                isMuted = !isMuted
                if (isMuted) {
                    player.volume = 0f
                    holder.muteIndicator.setImageResource(android.R.drawable.ic_lock_silent_mode)
                } else {
                    player.volume = 1f
                    holder.muteIndicator.setImageResource(android.R.drawable.ic_lock_silent_mode_off)
                }
            }
            
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_BUFFERING -> {
                            holder.progressBar.visibility = View.VISIBLE
                            holder.watchAgainOverlay.visibility = View.GONE
                        }
                        Player.STATE_READY -> {
                            holder.progressBar.visibility = View.GONE
                            holder.watchAgainOverlay.visibility = View.GONE
                        }
                        // On end the replay overlay replaces the play indicator, and
                        // onIsPlayingChanged keeps the indicator hidden while in this state.
                        Player.STATE_ENDED -> {
                            holder.progressBar.visibility = View.GONE
                            holder.watchAgainOverlay.visibility = View.VISIBLE
                            holder.playIndicator.visibility = View.GONE
                        }
                    }
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    super.onVideoSizeChanged(videoSize)
                    if (videoSize.width > 0 && videoSize.height > 0) {
                        // Height follows the video's shape at full screen width, clamped between
                        // 0.5 and 1.25 times that width; on a 1080 px screen a 1920x1080 video
                        // gives 1080 / 1.778 = 607 px, inside 540..1350, while a 1080x1920 video
                        // gives 1920 px and is cut to 1350.
                        val videoRatio = videoSize.width.toFloat() / videoSize.height.toFloat()
                        val screenWidth = context.resources.displayMetrics.widthPixels
                        
                        // Calculate target height based on aspect ratio
                        var targetHeight = (screenWidth / videoRatio).toInt()
                        
                        // Constraints logic
                        val maxHeight = (screenWidth * 1.25f).toInt()
                        if (targetHeight > maxHeight) targetHeight = maxHeight
                        
                        val minHeight = (screenWidth * 0.5f).toInt()
                        if (targetHeight < minHeight) targetHeight = minHeight
                        
                        // Dynamically resize the ViewPager2 (grandparent of the item view) and FrameLayout
                        (holder.itemView.parent?.parent as? ViewPager2)?.let { viewPager ->
                             if (viewPager.layoutParams.height != targetHeight) {
                                 // The item view's parent is the pager's internal RecyclerView, so
                                 // the next parent up is the ViewPager2; the height is written
                                 // only when it differs, avoiding a relayout on every size
                                 // callback.
                                 viewPager.layoutParams.height = targetHeight
                                 viewPager.requestLayout()
                                 
                                 (viewPager.parent as? FrameLayout)?.let { container ->
                                     if (container.layoutParams.height != targetHeight) {
                                         // A FrameLayout directly around the pager is given the
                                         // same height so the two stay matched.
                                         container.layoutParams.height = targetHeight
                                         container.requestLayout()
                                     }
                                 }
                             }
                        }
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying) {
                        holder.playIndicator.visibility = View.GONE
                        holder.watchAgainOverlay.visibility = View.GONE
                    } else {
                        // A paused but unfinished video shows the play indicator; an ended one
                        // shows the replay overlay instead.
                        if (player.playbackState != Player.STATE_ENDED) {
                            holder.playIndicator.visibility = View.VISIBLE
                        }
                    }
                }
            })
            
            holder.watchAgainOverlay.setOnClickListener {
                player.seekTo(0)
                player.play()
            }
            
            holder.mediaPlayerView.setOnClickListener {
                // A tap after the end replays from the start, since repeat mode is off; otherwise
                // it toggles play and pause.
                if (player.playbackState == Player.STATE_ENDED) {
                    player.seekTo(0)
                    player.play()
                } else {
                    if (player.isPlaying) player.pause() else player.play()
                }
            }
        } else {
            holder.mediaImageView.visibility = View.VISIBLE
            Glide.with(context).load(url).into(holder.mediaImageView)
        }

        val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                onDoubleTapAction()
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // On video pages single taps are left to the player view's click listener, so
                // onSingleTapAction fires only for images.
                if (!isVideo) onSingleTapAction()
                return true
            }
        })

        android.view.View.OnTouchListener { v, event ->
            detector.onTouchEvent(event)
            // Returning true consumes image touches, while returning false for video lets the
            // player view's own touch handling run, which is what triggers its click listener.
            !isVideo
        }.let {
            holder.mediaImageView.setOnTouchListener(it)
            holder.mediaPlayerView.setOnTouchListener(it)
        }
    }

    override fun onViewRecycled(holder: MediaHolder) {
        super.onViewRecycled(holder)
        // Only a holder that still has an adapter position releases the player stored under that
        // position.
        val position = holder.adapterPosition
        if (position != RecyclerView.NO_POSITION) {
            releasePlayer(position)
        }
    }

    fun releasePlayer(position: Int) {
        // Release comes before removal; for a missing entry both calls do nothing, so a repeated
        // call is harmless.
        players[position]?.release()
        players.remove(position)
    }

    fun releaseAllPlayers() {
        // Every stored player is released and the map emptied, after which playPlayer and
        // pauseAllPlayers do nothing until pages bind again.
        players.values.forEach { it.release() }
        players.clear()
    }

    fun pauseAllPlayers() {
        // Pausing keeps the players alive, so playPlayer can resume them later.
        players.values.forEach { it.pause() }
    }
    
    fun playPlayer(position: Int) {
        players[position]?.apply {
            // An idle player is prepared first and an ended one rewinds to 0 before play; a
            // position with no stored player does nothing.
            if (playbackState == Player.STATE_IDLE) prepare()
            if (playbackState == Player.STATE_ENDED) seekTo(0)
            play()
        }
    }

    override fun getItemCount(): Int = urls.size

    /**
     * Looks up the child views of item_media once per holder so binds reuse them.
     */
    inner class MediaHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mediaImageView: ImageView = itemView.findViewById(R.id.mediaImageView)
        val mediaPlayerView: PlayerView = itemView.findViewById(R.id.mediaPlayerView)
        val playIndicator: ImageView = itemView.findViewById(R.id.playIndicator)
        val progressBar: ProgressBar = itemView.findViewById(R.id.mediaProgressBar)
        val watchAgainOverlay: View = itemView.findViewById(R.id.watchAgainOverlay)
        val muteIndicator: ImageView = itemView.findViewById(R.id.muteIndicator)
    }
}
