/*
 * Tests the end-of-day report screen for project 101 and task 202 as user 3, with location
 * permission and a GPS fix set before each test. The main test edits the server's job card data so
 * the user's last end time is known, and fills in the observation and hour meter. It then returns
 * a signature file from the sketch screen, submits, and checks the recorded taskStatus request and
 * the OK result. The second test makes the server fail that request and checks that the error
 * toast shows and the screen stays open.
 */
package com.dalmeren.hm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.util.Base64
import android.widget.EditText
import com.dalmeren.hm.activity.EodActivity
import com.dalmeren.hm.activity.SketchDrawActivityForChat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EodTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestApi.reset()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.25; longitude = 55.5; time = System.currentTimeMillis() }
        // The fix is set before the screen starts, so the report's end coordinates come from it.
        shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    @Test
    fun technicianSendsTheEndOfDayReportAndReturnsOk() {
        TestApi.signIn(context, 3)
        // Ravi ended ES-1001 at 16:30; that end is where his travel starts.
        TestApi.server.db.getAsJsonArray("jobCards")[0].asJsonObject.getAsJsonArray("listAllActivity")[1].asJsonObject
            .getAsJsonArray("listTaskTaker")[0].asJsonObject.addProperty("lastEndTime", "2026-12-17 16:30:00")

        val intent = Intent(context, EodActivity::class.java).putExtra("projectId", "101").putExtra("activityTaskId", "202")
        val activity = Robolectric.buildActivity(EodActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.eod_observation).setText("Oil leak at pump")
        activity.findViewById<EditText>(R.id.eod_hour_meter_reading).setText("512")

        // The customer signs on the sketch screen, which hands back the file it saved.
        activity.findViewById<android.view.View>(R.id.eod_customer_signature).performClick()
        val sketch = shadowOf(activity).nextStartedActivity
        assertEquals(SketchDrawActivityForChat::class.java.name, sketch.component!!.className)
        // The signature file gets three known bytes so that its Base64 in the request can be
        // compared exactly.
        val png = File(context.cacheDir, "sign.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(activity).receiveResult(sketch, Activity.RESULT_OK,
            Intent().putExtra("filePath", png.path).putExtra("imageViewId", sketch.getIntExtra("imageViewId", -1)))

        activity.findViewById<android.view.View>(R.id.eod_submit).performClick()
        TestApi.await { activity.isFinishing }

        val sent = TestApi.server.requests("taskStatus").single()
        // The ids come from the signed-in user and the two extras, in from, project, task order.
        assertEquals(6, sent["status"].asInt)
        assertEquals(listOf("3", "101", "202"), listOf("from", "project", "task").map { sent.getAsJsonObject(it)["id"].asString })
        assertEquals("2026-12-17 16:30:00", sent["travelStartTime"].asString)
        assertEquals(listOf("25.25", "55.5"), listOf(sent["endDateLatitude"].asString, sent["endDateLongitude"].asString))
        assertEquals(listOf("Oil leak at pump", "512"), listOf(sent["observation"].asString, sent["hourMeterReading"].asString))
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP), sent.getAsJsonObject("signatures")["fileContent"].asString)
        // No remark images were added, so the list is sent empty rather than left out.
        assertEquals(0, sent.getAsJsonArray("remarksImage").size())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("eod completed", shadowOf(activity).resultIntent.getStringExtra("result_message"))
    }

    @Test
    fun aRejectedReportSaysSoAndStaysOpen() {
        TestApi.signIn(context, 3)
        // The server is set to fail taskStatus, so submitting takes the screen's error path.
        TestApi.server.fail("taskStatus", 200)
        val intent = Intent(context, EodActivity::class.java).putExtra("projectId", "101").putExtra("activityTaskId", "202")
        val activity = Robolectric.buildActivity(EodActivity::class.java, intent).setup().get()
        activity.findViewById<android.view.View>(R.id.eod_submit).performClick()
        // The toast adds the server's message after a fixed prefix, and waiting for it also covers
        // the asynchronous request.
        TestApi.await { ShadowToast.getTextOfLatestToast() == "Failed to submit EOD: Server error" }
        // On failure the screen stays open, so the user can submit again.
        assertFalse(activity.isFinishing)
    }
}
