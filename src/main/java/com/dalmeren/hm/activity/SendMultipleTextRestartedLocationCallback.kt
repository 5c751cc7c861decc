/*
 * Handles one fused-location result for the restarted step. It unregisters itself and forwards the
 * fix with fileType to processLocationForRestarted, or shows a retry toast when no fix arrived.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class SendMultipleTextRestartedLocationCallback(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val activity: TaskConversationActivity,
    private val context: Context,
    private val fileType: String
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        // Removal comes first so the request acts as a single lookup; a second delivery would
        // otherwise repeat the restart processing.
        fusedLocationClient.removeLocationUpdates(this)
        val location = locationResult.lastLocation

        if (location != null) {
            activity.processLocationForRestarted(context, location, fileType)
        } else {
            Toast.makeText(context, "Unable to get location. Please try again later.", Toast.LENGTH_LONG).show()
        }
    }

}
