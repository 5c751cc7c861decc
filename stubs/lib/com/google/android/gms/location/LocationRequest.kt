// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location): how often
// FusedLocationProviderClient.requestLocationUpdates asks LocationManager for fixes, at which
// priority, and after how many fixes it stops.
package com.google.android.gms.location

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long, val maxUpdates: Int) {

    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var maxUpdates = Int.MAX_VALUE

        fun setMaxUpdates(maxUpdates: Int) = apply { this.maxUpdates = maxUpdates }

        fun build() = LocationRequest(priority, intervalMillis, maxUpdates)
    }
}
