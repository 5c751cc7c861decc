// Stand-in for com.google.android.gms.location.LocationServices (play-services-location): the
// factory of the location client the app calls (see FusedLocationProviderClient.kt).
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
