/*
 * Receives a location fix for ending a task and reads the task and task giver IDs from the
 * activity's launching intent. It passes them with the location to the activity's
 * processLocationEndTime. If there is no last location, it shows a retry toast instead.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.widget.Toast

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

/**
 * SendMultipleTextEndTimeLocationCallback.kt
 *
 * Purpose: Callback for retrieving the current location when ending a task.
 */
class SendMultipleTextEndTimeLocationCallback(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val activity: TaskConversationActivity,
    private val context: Context
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        // Removing this callback right away means only one fix triggers the end-time processing.
        fusedLocationClient.removeLocationUpdates(this)
        val originalLocation = locationResult.lastLocation
        originalLocation?.let { location ->
            val intent = activity.intent
            // Both IDs come as string extras, and a missing extra becomes 0, so an intent with no
            // taskGiverId gives taskGiverId 0.
            val taskGiverId = intent.getStringExtra("taskGiverId")?.toInt() ?: 0
            val taskId = intent.getStringExtra("activityTaskId")?.toInt() ?: 0
            activity.processLocationEndTime(context, location, taskId, taskGiverId)
        } ?: run {
            Toast.makeText(context, "Unable to get location. Please try again later.", Toast.LENGTH_LONG).show()
        }
    }
}
