// Stand-in for com.google.android.gms.location.LocationResult (play-services-location): the fixes
// one delivery to a LocationCallback carries, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult private constructor(val locations: List<Location>) {

    /** The newest fix, or null when the result holds none. */
    val lastLocation: Location?
        get() = locations.lastOrNull()

    companion object {
        @JvmStatic
        fun create(locations: List<Location>) = LocationResult(locations)
    }
}
