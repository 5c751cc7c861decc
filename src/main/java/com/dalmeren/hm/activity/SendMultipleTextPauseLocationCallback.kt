/*
 * Delivers one location fix for the pause step to processLocationForPause. The completion callback
 * is wrapped in SendMultipleTextPauseVisibility, so the pauseToRestart change and the caller's
 * notification happen together.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class SendMultipleTextPauseLocationCallback(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val activity: TaskConversationActivity,
    private val context: Context,
    private val fileType: String,
    private val remarks: String,
    private val callback: () -> Unit // Callback to notify when done
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        // Unregistering before anything else keeps this a one-shot request, even if the processing
        // below throws.
        fusedLocationClient.removeLocationUpdates(this)
        val location = locationResult.lastLocation

        if (location != null) {
            // pauseToRestart is shown only when processLocationForPause invokes the wrapper, and
            // always before callback.
            activity.processLocationForPause(context, location, fileType, remarks, SendMultipleTextPauseVisibility(callback))
        } else {
            // No wrapper is invoked on this path, so pauseToRestart stays as it was and callback
            // never runs.
            Toast.makeText(context, "Unable to get location. Please try again later.", Toast.LENGTH_LONG).show()
        }
    }


}
