/*
 * Receives a location fix for a deassign action and hands it, together with the file type,
 * remarks, user name and completion callback, to the activity's processLocationForDeassign. If the
 * result has no last location, a toast asks the user to try again and the callback is not passed
 * on.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.widget.Toast

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

/**
 * SendMultipleTextDeassignLocationCallback.kt
 *
 * Purpose: Callback for retrieving the current location when deassigning a task.
 */
class SendMultipleTextDeassignLocationCallback(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val activity: TaskConversationActivity,
    private val context: Context,
    private val fileType: String,
    private val remarks: String,
    private val currentUserName: String,
    private val callback: () -> Unit
) : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
        // Unregisters itself first so that only this one result is handled, even if further
        // updates would follow.
        fusedLocationClient.removeLocationUpdates(this)
        val originalLocation = locationResult.lastLocation
        originalLocation?.let { location ->
            activity.processLocationForDeassign(context, location, fileType, remarks, currentUserName, callback)
        } ?: run {
            Toast.makeText(context, "Unable to get location. Please try again later.", Toast.LENGTH_LONG).show()
        }
    }
}
