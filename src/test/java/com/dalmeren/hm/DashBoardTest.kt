/*
 * Tests the dashboard's bottom menu and its timed location report, signed in as the first user in
 * the test server's data. The contacts and recents tabs swap fragments inside the same container,
 * while jobs and settings start their own activities. The second test replaces the geocoder with
 * one that always throws, sets a GPS fix, and runs the main looper two minutes ahead. It then
 * checks that the last location report carries the fix, the fallback address text, and the
 * signed-in user's id.
 */
package com.dalmeren.hm

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.dalmeren.hm.activity.DashBoardActivity
import com.dalmeren.hm.activity.JobCardActivity
import com.dalmeren.hm.activity.SettingActivity
import com.dalmeren.hm.fragment.ContactFragment
import com.dalmeren.hm.fragment.RecentFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DashBoardTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestApi.reset()
        // The user id is read from the server data, and the report's "from" id is later compared
        // against the same lookup.
        TestApi.signIn(context, TestApi.server.db.getAsJsonArray("users")[0].asJsonObject.get("id").asInt)
    }

    @Test
    fun tabsSwitchInPlaceOrOpenTheirScreens() {
        val activity = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottm_menu)
        val current = { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) }
        assertTrue(current() is ContactFragment)

        menu.selectedItemId = R.id.recents
        // The fragment swap only takes effect after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(current() is RecentFragment)

        menu.selectedItemId = R.id.jobs
        // nextStartedActivity removes the intent it returns, so each check sees only the start
        // caused by the tab just selected.
        assertEquals(JobCardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        menu.selectedItemId = R.id.settings
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** A geocoder whose service can't be reached, as with no network. */
    @Implements(Geocoder::class)
    class OfflineGeocoder {
        /**
         * In this test, every call to Geocoder.getFromLocation fails with IOException.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = throw IOException("Service not Available")
    }

    @Test
    @Config(shadows = [OfflineGeocoder::class])
    fun theTimerSendsTheDeviceLocation() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.2; longitude = 55.3; time = System.currentTimeMillis() }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        Robolectric.buildActivity(DashBoardActivity::class.java).setup()

        // Advancing the main looper by two minutes runs the timer's posted work without real
        // waiting, and the await then covers the request itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        TestApi.await { TestApi.server.requests("userCurrentLocationDetails").isNotEmpty() }

        val sent = TestApi.server.requests("userCurrentLocationDetails").last()
        assertEquals("25.2", sent.get("latitude").asString)
        // Even with the address lookup failing, the report is still sent, with "Unknown location"
        // as its address.
        assertEquals("Unknown location", sent.get("currentAddress").asString)
        assertEquals(TestApi.server.db.getAsJsonArray("users")[0].asJsonObject.get("id").asInt, sent.getAsJsonObject("from").get("id").asInt)
    }
}
