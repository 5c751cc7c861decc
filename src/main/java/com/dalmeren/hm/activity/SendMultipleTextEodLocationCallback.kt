/*
 * Handles one fused-location result for the EOD step. It unregisters itself, then passes the fix
 * and fileType to the activity's processLocationForEod, or shows a toast when the result holds no
 * location.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class SendMultipleTextEodLocationCallback(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val activity: TaskConversationActivity,
    private val context: Context,
    private val fileType: String
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        // Removing this callback first makes it one-shot, so a later update cannot run the EOD
        // processing a second time.
        fusedLocationClient.removeLocationUpdates(this)
        val location = locationResult.lastLocation

        if (location != null) {
            activity.processLocationForEod(context, location, fileType)
        } else {
            Toast.makeText(context, "Unable to get location. Please try again later.", Toast.LENGTH_LONG).show()
        }
    }

 }
