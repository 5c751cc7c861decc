/*
 * Mirrors the punched callback for the out direction. It stops updates after the first result and
 * hands the fix, the captured user, job and task ids, and currentTime to processLocationOut.
 */
package com.dalmeren.hm.activity

import android.location.Location
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class SendTaskPunchedOutLocationCallback(private val fusedLocationClient: FusedLocationProviderClient,
                                      private val activity: TaskConversationActivity,
                                      private val currentUserId:Int,
                                      private val job_id:Int,
                                      private val task_id:String?,
                                      private val currentTime:String): LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        fusedLocationClient.removeLocationUpdates(this) // Stop location updates after one result
        val location: Location? = locationResult.lastLocation
        if (location != null) {
            // task_id is converted only on this path, so a null or non-numeric id surfaces only
            // once a fix has been received.
            activity.processLocationOut(location, currentUserId,job_id,task_id!!.toInt(),currentTime)
        } else {
            // Without a fix, processLocationOut is skipped entirely and the user must start a new
            // request.
            Toast.makeText(activity.applicationContext, "Unable to get location. Please try again later.", Toast.LENGTH_LONG).show()
        }
    }

}
