/*
 * Tests the sketch screen used from chat, which draws on a blank canvas or on a picked or
 * photographed image and returns a PNG path. start launches SketchDrawActivityForChat with
 * imageViewId 7, stroke feeds a horizontal down, move, up gesture to a canvas view, and submit
 * taps submit and decodes the file named in the result intent. GraphicsMode NATIVE makes the
 * bitmaps real, so pixel colours can be asserted.
 */
package com.dalmeren.hm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.dalmeren.hm.activity.SketchDrawActivityForChat
import com.dalmeren.hm.adapter.SketchView
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SketchTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * The imageViewId extra 7 must come back unchanged in the result; submit checks it.
     */
    private fun start() = Robolectric.buildActivity(SketchDrawActivityForChat::class.java,
        Intent(context, SketchDrawActivityForChat::class.java).putExtra("imageViewId", 7)).setup()

    private fun open(): SketchDrawActivityForChat = start().get()

    /** A 50x50 blue PNG. */
    private fun png() = java.io.ByteArrayOutputStream().also {
        // Fills a 50 by 50 ARGB_8888 bitmap with blue and compresses it to PNG at quality 100.
        Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A horizontal stroke at height y. */
    private fun stroke(activity: Activity, y: Float = 50f, view: Int = R.id.signature_views) {
        val canvas = activity.findViewById<View>(view)
        // All three events share one down time and event time t, so the view sees them as a single
        // gesture.
        val t = SystemClock.uptimeMillis()
        // The gesture runs from x 10 through 100 to 200 at a fixed y, so pixel (100, y) lies on
        // the stroke.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 200f).forEach { (action, x) ->
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
    }

    /** Submits and reads the returned PNG. */
    private fun submit(activity: Activity): Bitmap {
        activity.findViewById<View>(R.id.submit_sketch_chat).performClick()
        val result = shadowOf(activity).resultIntent
        assertEquals(7, result.getIntExtra("imageViewId", -1))
        // Decodes the file at filePath; if no file was written, decodeFile returns null and the
        // pixel reads in the tests fail.
        return BitmapFactory.decodeFile(result.getStringExtra("filePath"))
    }

    @Test
    fun aColouredDrawingComesBackAsAPng() {
        val activity = open()
        activity.findViewById<View>(R.id.red_color).performClick()
        stroke(activity)
        // The pixel at (100, 50) lies on the red stroke.
        assertEquals(Color.RED, submit(activity).getPixel(100, 50))
    }

    @Test
    fun brushAndEraserChangeThePen() {
        val activity = open()
        activity.findViewById<View>(R.id.red_color).performClick()
        activity.findViewById<View>(R.id.paint_and_brush_chat).performClick()
        stroke(activity, 30f)
        stroke(activity)
        activity.findViewById<View>(R.id.eracer_chat).performClick()
        stroke(activity)
        val sketch = submit(activity)
        // After the brush button, the stroke at y 30 comes out black rather than the red picked
        // before it.
        assertEquals(Color.BLACK, sketch.getPixel(100, 30))
        // The eraser stroke at y 50 leaves white over the earlier black stroke there.
        assertEquals(Color.WHITE, sketch.getPixel(100, 50))
    }

    @Test
    fun aGalleryImageBecomesTheBackground() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "blue.png")
        Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        val activity = open()
        activity.findViewById<View>(R.id.uplod_image_chat).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Delivers the file's URI as the picker result, and idling the main looper lets the image
        // load.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shadowOf(android.os.Looper.getMainLooper()).idle()

        // Once an image is loaded, the blank canvas signature_views is hidden and strokes go to
        // signature_view.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.signature_views).visibility)
        // The pen now draws on the image.
        activity.findViewById<View>(R.id.red_color).performClick()
        stroke(activity, 30f, R.id.signature_view)
        val sketch = submit(activity)
        // (100, 50) is off the stroke at y 30, so it keeps the image's blue.
        assertEquals(Color.BLUE, sketch.getPixel(100, 50))
        // (50, 30) lies on the red stroke drawn over the image.
        assertEquals(Color.RED, sketch.getPixel(50, 30))
    }

    @Test
    fun aCameraPhotoReachesAScreenRecreatedMeanwhile() {
        // Camera permission is granted first so the camera entry starts its capture instead of
        // asking for permission.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val screen = start()
        screen.get().findViewById<View>(R.id.uplod_image_chat).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The EXTRA_OUTPUT URI is where the camera would write, and the test serves the blue PNG
        // from that URI.
        val photo = shadowOf(screen.get()).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val png = png()
        shadowOf(context.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
        // Recreating the screen before the result arrives checks that the pending photo URI
        // survives into the new instance.
        screen.recreate()
        // The result carries no data intent, so the new instance has to rely on the saved output
        // URI.
        shadowOf(screen.get()).callOnActivityResult(1002, Activity.RESULT_OK, null)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(Color.BLUE, submit(screen.get()).getPixel(100, 50))
    }

    @Test
    fun readingTheOrientationClosesTheStream() {
        var closed = false
        val uri = Uri.parse("content://media/external/images/media/9")
        // The stream records whether close was called, which the assertion below depends on.
        shadowOf(context.contentResolver).registerInputStream(uri, object : ByteArrayInputStream(png()) { override fun close() { closed = true } })
        // Reads the orientation for a 5 by 5 bitmap from the registered URI, and the stream must
        // be closed afterwards.
        SketchView(context).rotateBitmapIfRequired(context, Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888), uri)
        assertTrue(closed)
    }
}
