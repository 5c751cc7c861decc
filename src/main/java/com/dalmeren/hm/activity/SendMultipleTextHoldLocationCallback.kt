/*
 * Delivers one location fix for the hold step to processLocationForHold, passing fileType, remarks
 * and the completion callback through unchanged. The callback is handed to the activity and is not
 * invoked here, so whether it runs depends on that method.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class SendMultipleTextHoldLocationCallback(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val activity: TaskConversationActivity,
    private val context: Context,
    private val fileType: String,
    private val remarks: String,
    private val callback: () -> Unit // Callback to notify when done
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        fusedLocationClient.removeLocationUpdates(this)
        val location = locationResult.lastLocation

        if (location != null) {
            // Always call processLocationForHold regardless of remarks
            activity.processLocationForHold(context, location, fileType, remarks, callback)
        } else {
            // On a null fix the callback is never called, so a caller waiting on it gets no notice
            // beyond this toast.
            Toast.makeText(context, "Unable to get location. Please try again later.", Toast.LENGTH_LONG).show()
        }
    }
}
