/*
 * Hosts the dashboard: a bottom navigation bar swaps the contact and recent fragments into one
 * container and opens separate activities for jobs and settings. A main-thread Handler runs a
 * Runnable that reads the last known location, reverse-geocodes it on a background thread, and
 * posts it through the Retrofit client with the stored user id. The Runnable reschedules itself,
 * so onCreate starts the chain, onResume clears any pending post and restarts it after two
 * minutes, and onStop removes it. When neither fine nor coarse location is granted, a run asks for
 * permission and sends nothing.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.fragment.ContactFragment
import com.dalmeren.hm.fragment.JobCardListFragment
import com.dalmeren.hm.fragment.RecentFragment
import com.dalmeren.hm.fragment.SettingFragment
import com.dalmeren.hm.model.From
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomnavigation.BottomNavigationView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import java.util.Locale
import kotlin.concurrent.thread

class DashBoardActivity : AppCompatActivity() {

    private lateinit var bottomNavigationView: BottomNavigationView

    /**
     * Each fragment is made once per activity instance and the same object is swapped back in
     * every time its menu item is chosen.
     */
    private val contactFragment = ContactFragment()
    private val recentFragment = RecentFragment()
    private val settingFragment = SettingFragment()
    private val jobFragment = JobCardListFragment()
    /**
     * Both are set in onCreate before the first post; the Runnable reaches itself through this
     * field to repost.
     */
    private lateinit var handler: Handler
    private lateinit var runnable: Runnable
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    companion object {
        private const val TAG = "DashBoard"
        private const val REQUEST_CODE_DASHBOARD = 100
        private const val RESULT_REFRESH = 101
        private const val REQUEST_LOCATION_PERMISSION = 1 // For location permission request
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        com.dalmeren.hm.SipState.start(this) // SIP goes once the user has signed in
        setContentView(R.layout.activity_dash_board)

        // Initialize FusedLocationProviderClient
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Initialize handler and runnable for periodic tasks
        handler = Handler(Looper.getMainLooper())
        // Because the same Runnable object is always posted, a single removeCallbacks(runnable)
        // cancels whichever post is pending and ends the chain.
        runnable = Runnable {
            fetchLocationAndSend() // Send location every 10 minutes
            handler.postDelayed(runnable, 600000) // 10 minutes (600,000 milliseconds)
        }

        // Initialize bottom navigation
        bottomNavigationView = findViewById(R.id.bottm_menu)
        bottomNavigationView.setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        // Set initial fragment and navigation listeners
        replaceFragment(contactFragment)
        // Contact and recents stay inside this activity, while jobs and settings start new
        // activities on top of it.
        bottomNavigationView.setOnItemSelectedListener {
            when (it.itemId) {
                R.id.contact -> {
                    replaceFragment(contactFragment)
                }
                R.id.jobs -> {
                    navigateToJobActivity()
                }
                R.id.recents -> {
                    replaceFragment(recentFragment)
                }
                R.id.settings -> {
                    navigateToSettingActivity()
                }
            }
            // Returning true lets the tapped item show as selected, including jobs and settings.
            true
        }

        // Start the periodic location updates
        handler.post(runnable)
    }

    override fun onResume() {
        super.onResume()
        // Restart the periodic check if activity resumes
        handler.removeCallbacks(runnable) // Remove any pending callbacks
        // After a resume the first send waits two minutes (120,000 ms); from then on the
        // Runnable's ten-minute repost sets the pace. This also drops the immediate post from
        // onCreate if it has not run yet.
        handler.postDelayed(runnable, 120000)
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(runnable) // Stop periodic checks when activity is not visible
    }

    private fun fetchLocationAndSend() {
        // Sending goes ahead when either permission is held; only when both are missing does it
        // ask for fine location and skip this run. The Runnable still reposts itself, so the next
        // run checks again.
        if (ActivityCompat.checkSelfPermission(
                this, android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this, android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request location permission
            ActivityCompat.requestPermissions(
                this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION_PERMISSION
            )
            return
        }

        // lastLocation can deliver null when no fix is cached, and then nothing is sent this
        // cycle.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            location?.let {
                // The geocoder blocks, so it runs off the main thread.
                thread {
                    val geocoder = Geocoder(this, Locale.getDefault())
                    // At most one address is asked for, and only an IOException is caught and
                    // turned into null.
                    val addresses = try { geocoder.getFromLocation(it.latitude, it.longitude, 1) } catch (e: IOException) { null }
                    // The address falls back to "Unknown location" when the geocoder fails or returns
                    // no result.
                    val address = addresses?.firstOrNull()?.getAddressLine(0) ?: "Unknown location"

                    // Runs on the worker thread; enqueue hands the network call to Retrofit, so
                    // this thread ends right after.
                    locationSend(it.latitude, it.longitude, address)
                }
            }
        }
    }


    private fun locationSend(latitude: Double?, longitude: Double?, address: String?) {
        val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        // With no stored id the default 0 is sent as the user.
        val currentUserId = sharedPreferences.getInt("currentUserId", 0)
        val from = From(currentUserId)
        // Coordinates are sent as text, e.g. 52.37 becomes "52.37", and a null address becomes an
        // empty string.
        val location = com.dalmeren.hm.model.Location(
            from = from,
            latitude = latitude.toString(),
            longitude = longitude.toString(),
            currentAddress = address ?: ""
        )

        val apiService = RetrofitClient.instance
        val call = apiService.sendLocationDetails(location)
        // On Android, Retrofit delivers these callbacks on the main thread, so the toasts can
        // show. A non-2xx reply and a transport failure each get a short toast, and nothing is
        // retried.
        call.enqueue(object : Callback<Void?> {
            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                if (!response.isSuccessful) {
                    Toast.makeText(applicationContext, "Failed to send location", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<Void?>, t: Throwable) {
                Toast.makeText(applicationContext, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }


    private fun navigateToJobActivity() {
        val intent = Intent(this, JobCardActivity::class.java)
        startActivity(intent)
    }

    private fun navigateToSettingActivity() {
        val intent = Intent(this, SettingActivity::class.java)
        startActivity(intent)
    }

    /**
     * replace removes whatever fragment sits in fragment_container and adds this one. No
     * back-stack entry is added, so Back leaves the activity rather than returning to the previous
     * tab.
     */
    private fun replaceFragment(fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_container, fragment)
        fragmentTransaction.commit()
    }

    /**
     * GONE also frees the bar's layout space, unlike INVISIBLE, which would leave an empty strip.
     */
    fun toggleBottomNavigation(show: Boolean) {
        bottomNavigationView.visibility = if (show) View.VISIBLE else View.GONE
    }
}
