// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location,
// which needs Google Play services on the device): the members the app calls, over
// android.location.LocationManager's GPS and network providers. The Tasks are the real
// play-services-tasks ones.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {

    private val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    private fun providers(priority: Int = Priority.PRIORITY_HIGH_ACCURACY): List<String> {
        val present = manager.allProviders
        if (priority != Priority.PRIORITY_HIGH_ACCURACY && LocationManager.NETWORK_PROVIDER in present) {
            return listOf(LocationManager.NETWORK_PROVIDER)
        }
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { it in present }
    }

    private fun lastKnown(): Location? =
        providers().mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }

    /** The newest fix the providers hold; the result is null when there is none. */
    val lastLocation: Task<Location>
        get() {
            val source = TaskCompletionSource<Location>()
            try {
                source.setResult(lastKnown())
            } catch (e: SecurityException) {
                source.setException(e)
            }
            return source.task
        }

    /**
     * Sends each new fix (and the last known one at once, if any) to [callback] on [looper]
     * until removeLocationUpdates(callback) or the request's maxUpdates fixes.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        removeLocationUpdates(callback)
        val handler = Handler(looper ?: Looper.myLooper() ?: Looper.getMainLooper())
        var delivered = 0
        lateinit var listener: LocationListener
        listener = LocationListener { location ->
            if (listeners[callback] === listener) {
                if (++delivered >= request.maxUpdates) removeLocationUpdates(callback)
                callback.onLocationResult(LocationResult.create(listOf(location)))
            }
        }
        listeners[callback] = listener
        try {
            for (provider in providers(request.priority)) {
                manager.requestLocationUpdates(provider, request.intervalMillis, 0f, listener, handler.looper)
            }
            lastKnown()?.let { handler.post { listener.onLocationChanged(it) } }
        } catch (e: SecurityException) {
            listeners.remove(callback)
            return Tasks.forException(e)
        }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
