/*
 * Handles one fused-location result for the start-time step. It reads the task and task-giver ids
 * from the activity's launching intent and passes them with the fix to the four-argument
 * processLocation.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class SendMultipleTextStartTimeLocationCallback(private val fusedLocationClient: FusedLocationProviderClient, private val activity: TaskConversationActivity, private val context: Context):
    LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        fusedLocationClient.removeLocationUpdates(this)
        val location = locationResult.lastLocation

        if (location != null) {
            // An absent taskGiverId extra becomes 0, but a present non-numeric one makes toInt
            // throw NumberFormatException.
            val taskGiverId = activity.intent.getStringExtra("taskGiverId")?.toInt() ?: 0
            val task_id = activity.intent.getStringExtra("activityTaskId")

            // activityTaskId has no fallback, so the extra must be present and numeric when the
            // fix arrives.
            activity.processLocation(context, location, task_id!!.toInt(), taskGiverId)
        } else {
            Toast.makeText(
                context,
                "Unable to get location. Please try again later.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
