/*
 * Plays one video from the "videoUrl" extra with ExoPlayer. onCreate finishes at once with a toast
 * when the extra is missing or empty; otherwise it builds the player, binds it to the player view,
 * loads the URI and starts playback. An exception during setup also finishes the screen, and
 * onDestroy releases the player.
 */
package com.dalmeren.hm.activity

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dalmeren.hm.R
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

class VideoPlayerActivity : AppCompatActivity() {

    private lateinit var player: SimpleExoPlayer
    private lateinit var playerView: PlayerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        playerView = findViewById(R.id.player_view)

        val videoUrl = intent.getStringExtra("videoUrl")
        if (videoUrl.isNullOrEmpty()) {
            Toast.makeText(this, "Invalid video URL", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        try {
            initializePlayer(videoUrl)
        } catch (e: Exception) {
            Log.e("VideoPlayerActivity", "Error initializing player", e)
            Toast.makeText(this, "Error playing video", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun initializePlayer(videoUrl: String) {
        // The player holds its resources until released, which onDestroy does.
        player = SimpleExoPlayer.Builder(this).build()
        playerView.player = player

        val mediaItem = MediaItem.fromUri(Uri.parse(videoUrl))
        player.setMediaItem(mediaItem)

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
            }
        })

        // prepare loads the media, and play starts it as soon as it is ready.
        player.prepare()
        player.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is never built when the activity finishes early on a missing URL
        if (::player.isInitialized) {
            player.release()
        }
    }
}
