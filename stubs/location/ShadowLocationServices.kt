// Stand-in for Google Play services' fused location provider (LocationServices and its
// FusedLocationProviderClient) under Robolectric, where no Play services exist. The client serves
// the platform LocationManager's GPS provider, which tests feed with
// ShadowLocationManager.simulateLocation. Only the members the app calls are served: lastLocation,
// requestLocationUpdates(request, callback, looper) and removeLocationUpdates(callback); any other
// member throws. Registered for every test in src/test/resources/robolectric.properties.
package com.evvanex.stubs.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            PlatformFusedClient(context.getSystemService(LocationManager::class.java)!!)
    }
}

/** Everything the app does not call fails loudly instead of answering something made up. */
private val unserved = Proxy.newProxyInstance(
    FusedLocationProviderClient::class.java.classLoader,
    arrayOf(FusedLocationProviderClient::class.java),
) { _, method, _ -> throw UnsupportedOperationException("stand-in fused client: ${method.name}") } as FusedLocationProviderClient

private class PlatformFusedClient(private val manager: LocationManager) : FusedLocationProviderClient by unserved {
    private val listeners = ConcurrentHashMap<LocationCallback, LocationListener>()

    override fun getLastLocation(): Task<Location> =
        Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    /** The request's interval, minimum distance and update count are kept by the platform provider. */
    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        listeners.put(callback, listener)?.let(manager::removeUpdates)
        val handler = Handler(looper ?: Looper.myLooper()!!)
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            android.location.LocationRequest.Builder(request.intervalMillis)
                .setMinUpdateIntervalMillis(request.minUpdateIntervalMillis)
                .setMinUpdateDistanceMeters(request.minUpdateDistanceMeters)
                .setMaxUpdates(request.maxUpdates)
                .build(),
            { handler.post(it) },
            listener,
        )
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let(manager::removeUpdates)
        return Tasks.forResult(null)
    }
}
