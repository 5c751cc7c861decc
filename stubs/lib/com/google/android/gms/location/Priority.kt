// Stand-in for com.google.android.gms.location.Priority (play-services-location): the request
// priority the app uses. High accuracy asks the GPS and network providers; any other value asks only
// the network provider (see FusedLocationProviderClient.kt).
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
