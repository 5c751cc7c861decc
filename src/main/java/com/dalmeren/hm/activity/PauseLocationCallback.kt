/*
 * Location callback that passes the first delivered fix, with the stored user, job, task, time and
 * remarks, to the activity's processLocationForPause. When the result carries no location, it
 * shows a toast instead.
 */
package com.dalmeren.hm.activity

import android.location.Location
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class PauseLocationCallback(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val activity: TaskConversationActivity,
    private val currentUserId: Int,
    private val job_id: Int,
    private val task_id: String,
    private val currentTime: String,
    private val remarks: String
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        // Unregistering before handling the result makes this a one-shot callback, so later fixes
        // from the same request are not processed.
        fusedLocationClient.removeLocationUpdates(this)
        val location: Location? = locationResult.lastLocation

        if (location != null) {
            // task_id is converted here, so a non-numeric id throws before the activity sees the
            // location.
            activity.processLocationForPause(location, currentUserId, job_id, task_id.toInt(), currentTime, remarks)
        } else {
            Toast.makeText(activity.applicationContext, "Unable to get location. Please try again later.", Toast.LENGTH_LONG).show()
        }
    }
}
