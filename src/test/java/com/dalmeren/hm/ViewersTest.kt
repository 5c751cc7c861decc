/*
 * Checks that the image viewer opens from a sent chat image and from a file URL, and that the
 * video player plays a sent clip and closes on an empty URL. Chat cases sign in seed user 3
 * through TestApi, build ChatActivity for user 4, hand a result to the activity the chat's button
 * started, click the sent row, and build the viewer from the intent that click started. Work that
 * finishes off the main thread is waited out with TestApi.await, which idles the main looper
 * between checks.
 */
package com.dalmeren.hm

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.dalmeren.hm.activity.ChatActivity
import com.dalmeren.hm.activity.ImageViewerActivity
import com.dalmeren.hm.activity.VideoPlayerActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewersTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Ravi's chat with Lina, with the camera allowed. */
    private fun chatWithLina(): ChatActivity {
        TestApi.signIn(context, 3)
        // The first test expects the camera click to start an activity for a result directly, so
        // the permission is granted before the chat is built.
        shadowOf(context).grantPermissions(android.Manifest.permission.CAMERA)
        return Robolectric.buildActivity(ChatActivity::class.java,
            Intent(context, ChatActivity::class.java).putExtra("userName", "Lina").putExtra("userId", 4)).setup().get()
    }

    @Test
    fun aChatImageOpensInTheViewerFromItsBase64File() {
        val chat = chatWithLina()
        chat.findViewById<View>(R.id.cameraLayout).performClick()
        // The camera's answer is handed back as RESULT_OK with the bitmap under the "data" extra,
        // the key a camera capture uses for its thumbnail.
        val camera = shadowOf(chat).nextStartedActivityForResult.intent
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))

        // single() fails unless exactly one row is laid out, so the sent image must be the only
        // message in the list.
        chat.findViewById<RecyclerView>(R.id.chatsRecyclerView).laidOutRows().single().findViewById<View>(R.id.img_sent).performClick()
        val open = shadowOf(chat).nextStartedActivity
        // component!! throws if the chat started an implicit intent instead of naming the viewer
        // class.
        assertEquals(ImageViewerActivity::class.java.name, open.component!!.className)
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, open).setup().get()
        assertTrue(viewer.findViewById<ImageView>(R.id.fullImageView).drawable is BitmapDrawable)
    }

    @Test
    fun anImageUrlLoadsThroughGlide() {
        val png = File(context.cacheDir, "photo.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java,
            Intent(context, ImageViewerActivity::class.java).putExtra("imageUrl", Uri.fromFile(png).toString())).setup().get()
        TestApi.await { viewer.findViewById<ImageView>(R.id.fullImageView).drawable != null }
    }

    /** A one-second clip: 8 kHz mono 16-bit PCM in a RIFF/WAVE container. */
    private fun clip(): ByteArray = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The RIFF size 36 + 16000 is the whole 16044-byte buffer minus the 8 bytes of "RIFF" and
        // this field; the fmt chunk is 16 bytes, format 1 (PCM), 1 channel.
        put("RIFF".toByteArray()).putInt(36 + 16000).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        // 8000 samples/s × 1 channel × 2 bytes gives the 16000 byte rate and a block align of 2;
        // 16000 data bytes / 16000 per second is one second, all silent as allocate zeroes them.
        putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(16000)
    }.array()

    @Test
    fun aSentVideoPlaysFromTheServerAndAnEmptyUrlCloses() {
        // The server lives for the whole run, so the seed is reloaded to drop messages from other
        // tests that would break the single-row checks below.
        TestApi.reset()
        val chat = chatWithLina()
        chat.findViewById<View>(R.id.videoLayoutChat).performClick()
        val file = File(context.cacheDir, "clip.mp4").apply { writeBytes(clip()) }
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val list = chat.findViewById<RecyclerView>(R.id.chatsRecyclerView)
        // The send goes through the server, so the row only appears once its answer is handled.
        TestApi.await { list.adapter!!.itemCount == 1 }
        list.laidOutRows().single().findViewById<View>(R.id.sent_video_img).performClick()

        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        val playing = player.findViewById<PlayerView>(R.id.player_view).player!!
        // The player's thread runs on the clock, which only moves when the test moves it; the one-second clip
        // may be ready and played to its end within one step, so the states are recorded as they come.
        val states = mutableListOf<Int>()
        playing.addListener(object : Player.Listener { override fun onPlaybackStateChanged(state: Int) { states += state } })
        TestApi.await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Player.STATE_READY in states }
        // 1000 ms follows from the one-second clip built by clip().
        assertEquals(1000, playing.duration)
        assertFalse(player.isFinishing)

        val empty = Robolectric.buildActivity(VideoPlayerActivity::class.java,
            Intent(context, VideoPlayerActivity::class.java).putExtra("videoUrl", "")).setup().get()
        // With an empty videoUrl the player shows this toast and finishes during setup.
        assertEquals("Invalid video URL", ShadowToast.getTextOfLatestToast())
        assertTrue(empty.isFinishing)
    }
}
