/*
 * Turns a nullable Location listener into a latitude-longitude callback. A null location is only
 * logged, and the callback is not called.
 */
package com.dalmeren.hm.activity

import android.location.Location
import android.util.Log

internal class EodLocationHandler(
    private val onLocationReceived: (Double, Double) -> Unit
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        if (location != null) {
            onLocationReceived(location.latitude, location.longitude)
        } else {
            Log.e("Location Error", "Location is null")
        }
    }
}
