/*
 * Takes a single location update for EodActivity. On the first result it unregisters itself from
 * the fused client, then passes the last location with the captured user, project, task and time
 * values to handleLocationSuccess, or shows a toast if none came.
 */
package com.dalmeren.hm.activity

import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class LocationUpdateCallback(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val activity: EodActivity,
    private val currentUserId: Int,
    private val projectId: String,
    private val activityTaskId: String,
    private val formattedCurrentTime: String,
    private val formattedEndDate: String,
    private val travelStartTime: String
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        // Unregistering first makes this one-shot, so later updates cannot call
        // handleLocationSuccess a second time.
        fusedLocationClient.removeLocationUpdates(this)
        val location = locationResult.lastLocation

        if (location != null) {
            activity.handleLocationSuccess(location, currentUserId, projectId, activityTaskId, formattedCurrentTime, formattedEndDate, travelStartTime)
        } else {
            Toast.makeText(activity.applicationContext, "Unable to get location. Please try again later.", Toast.LENGTH_LONG).show()
        }
    }
}
