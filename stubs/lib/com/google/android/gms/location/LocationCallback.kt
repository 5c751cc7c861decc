// Stand-in for com.google.android.gms.location.LocationCallback (play-services-location): what
// FusedLocationProviderClient.requestLocationUpdates calls with each new fix.
package com.google.android.gms.location

abstract class LocationCallback {
    abstract fun onLocationResult(locationResult: LocationResult)
}
