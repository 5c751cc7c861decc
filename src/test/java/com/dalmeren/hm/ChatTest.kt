/*
 * Exercises the chat screen as user 3 talking to user 4. A typed message, a camera picture, a
 * document, a video and a map location are each sent, and each must appear as its own row in send
 * order. Attachments are driven by clicking their buttons and answering the started activity
 * through Robolectric's shadow. The location path runs MapsActivity for real and feeds its result
 * back to the chat. Other tests check the failure toasts, that each audio recorder the screen
 * makes is released, and how room ids are built from the two user ids.
 */
package com.dalmeren.hm

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.dalmeren.hm.activity.ChatActivity
import com.dalmeren.hm.activity.MapsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.signIn(context, 3)
        // Both permissions are granted for every test, since the camera attachment and the map
        // location need them.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun chatWith(userId: Int) = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(context, ChatActivity::class.java).putExtra("userName", "Lina").putExtra("userId", userId)).setup().get()

    /** Clicks the attachment and answers the activity it starts with [data]. */
    private fun attach(chat: ChatActivity, id: Int, data: Intent): Intent {
        chat.findViewById<View>(id).performClick()
        // Takes the intent the click started for a result and answers it with RESULT_OK and the
        // given data, as if the started activity had replied.
        val started = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, data)
        return started.intent
    }

    @Test
    fun eachSentMessageShowsAndVideoAndLocationReachTheServer() {
        val chat = chatWith(4)
        val list = chat.findViewById<RecyclerView>(R.id.chatsRecyclerView)
        chat.findViewById<EditText>(R.id.messageEditText).setText("On my way")
        chat.findViewById<View>(R.id.sendButton).performClick()

        // The camera result carries a bitmap under "data". An empty intent instead produces the
        // failure toast checked in the second test.
        val camera = attach(chat, R.id.cameraLayout, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        attach(chat, R.id.docLayoutChat, Intent().setData(Uri.parse("content://docs/report.txt")))

        // The clip file gets known bytes so that its Base64 in the upload can be compared exactly.
        val clip = File(context.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)) }
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, attach(chat, R.id.videoLayoutChat, Intent().setData(Uri.fromFile(clip))).action)
        // At this point there are four rows: text, image, document and video. Exactly one
        // conversation entry upload is recorded, and it carries the video addressed to user 4.
        TestApi.await { list.adapter!!.itemCount == 4 }
        val upload = TestApi.server.requests("taskConversationEntry").single()
        assertEquals(4, upload.getAsJsonObject("to").get("id").asInt)
        val video = upload.getAsJsonArray("listTaskConversationFiles")[0].asJsonObject
        // NO_WRAP gives one unbroken Base64 line, which must match fileContent character for
        // character.
        assertEquals(Base64.encodeToString(clip.readBytes(), Base64.NO_WRAP), video.get("fileContent").asString)
        assertEquals("video", video.get("fileType").asString)

        // The location comes from MapsActivity, which reads the device's fix.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.2; longitude = 55.3; time = System.currentTimeMillis() }
        // MapsActivity reads the last known GPS fix, so the fix is set before that screen is
        // built.
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        chat.findViewById<View>(R.id.locationLayoutChat).performClick()
        val mapsIntent = shadowOf(chat).nextStartedActivityForResult.intent
        val maps = Robolectric.buildActivity(MapsActivity::class.java, mapsIntent).setup().get()
        // The send button is only usable once the fix has been read, so the test waits for it to
        // be enabled.
        TestApi.await { maps.findViewById<View>(R.id.sendLocationButton).isEnabled }
        maps.findViewById<View>(R.id.sendLocationButton).performClick()
        assertTrue(maps.isFinishing)
        // The maps result is handed to the chat by hand, because Robolectric doesn't route results
        // between activities on its own.
        shadowOf(chat).receiveResult(mapsIntent, shadowOf(maps).resultCode, shadowOf(maps).resultIntent)
        TestApi.await { TestApi.server.requests("userCurrentLocationDetails").isNotEmpty() }
        assertEquals("25.2", TestApi.server.requests("userCurrentLocationDetails").single().get("latitude").asString)

        // There are now five rows in send order: text, image, document, video and location.
        val rows = list.laidOutRows()
        assertEquals("On my way", rows[0].textOf(R.id.txt_sent_message))
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.sent_image_layout).visibility)
        assertEquals("content://docs/report.txt", rows[2].textOf(R.id.docName))
        assertEquals(View.VISIBLE, rows[3].findViewById<View>(R.id.sent_video_layout).visibility)
        // Only the end of the address row is fixed, holding the coordinates of the fix.
        assertTrue(rows[4].textOf(R.id.txt_sent_address).endsWith("Lat: 25.2, Lon: 55.3"))

        chat.findViewById<View>(R.id.audioLayoutChat).performClick()
        // One tap starts a recording whose file lands in the app's music folder with an AUDIO_
        // prefix.
        assertTrue(chat.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.list()!!.any { it.startsWith("AUDIO_") })
    }

    @Test
    fun aMissingPictureOrViewerIsToldAndEachRecordingIsReleased() {
        val controller = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(context, ChatActivity::class.java).putExtra("userName", "Lina").putExtra("userId", 4)).setup()
        val chat = controller.get()
        attach(chat, R.id.cameraLayout, Intent())
        assertEquals("Failed to capture image", ShadowToast.getTextOfLatestToast())
        attach(chat, R.id.docLayoutChat, Intent().setData(Uri.parse("content://docs/report.txt")))
        // With checkActivities(true), starting an intent that nothing resolves fails, which is the
        // only way to reach the no-viewer toast.
        shadowOf(context).checkActivities(true) // no app here views the document
        chat.findViewById<RecyclerView>(R.id.chatsRecyclerView).laidOutRows().single().findViewById<View>(R.id.img_sent_document).performClick()
        assertEquals("No app found to open this document", ShadowToast.getTextOfLatestToast())

        // A second tap ends the first clip; leaving the screen ends the second
        val recorder = ChatActivity::class.java.getDeclaredField("recorder").apply { isAccessible = true }
        val audio = chat.findViewById<View>(R.id.audioLayoutChat)
        val clips = (1..2).map { audio.performClick(); recorder.get(chat) as MediaRecorder }
        // Taking the activity down to destroy is what must release the second recorder.
        controller.pause().stop().destroy()
        assertEquals(listOf(ShadowMediaRecorder.STATE_RELEASED, ShadowMediaRecorder.STATE_RELEASED), clips.map { shadowOf(it).state })
    }

    @Test
    fun roomIdsJoinTheTwoUserIdsBothWays() {
        val chat = chatWith(12)
        // For users 3 and 12 the ids are joined as strings, not added: "3"+"12" gives the sender
        // room and "12"+"3" gives the receiver room.
        assertEquals("123", chat.senderRoom)
        assertEquals("312", chat.receiverRoom)
    }
}
