/*
 * Gets one device location as a GeoPoint for suspending callers, and checks location and camera
 * permissions. currentLocation returns null without a location grant, then tries the fused
 * provider's last known fix and only then requests one fresh high-accuracy update under a timeout.
 * Play-services callbacks are bridged into coroutines, and the update listener is removed both
 * when a result arrives and when the wait is cancelled.
 */
package com.evvanex.app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * GPS capture helper. Uses the Fused Location Provider with high accuracy.
 * Returns null when location permission is missing or no fix arrives before the timeout.
 */
object GeoLocationHelper {

    /**
     * Either grant passes, so a coarse-only grant still allows a lookup.
     */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    fun hasCameraPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    suspend fun currentLocation(context: Context, timeoutMs: Long = 8_000): GeoPoint? {
        if (!hasLocationPermission(context)) return null
        val client = LocationServices.getFusedLocationProviderClient(context)

        // Try a recent cached fix first (fast; accepted if accurate and under a minute old).
        val cached = runCatching {
            // A failed lookup resumes with null, and runCatching turns any thrown error into null,
            // so both fall through to the fresh request.
            suspendCancellableCoroutine<Location?> { cont ->
                client.lastLocation
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resume(null) }
            }
        }.getOrNull()
        // Example: a fix with 50 m accuracy taken 30 s ago is returned; one at 120 m, or 90 s old,
        // is ignored.
        if (cached != null && cached.accuracy <= 80f &&
            System.currentTimeMillis() - cached.time < 60_000
        ) {
            return GeoPoint(cached.latitude, cached.longitude, cached.accuracy)
        }

        // On timeout the block is cancelled, which runs the cancellation handler below and yields
        // null.
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<GeoPoint?> { cont ->
                val request = LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    1_000
                ).setMaxUpdates(1).setDurationMillis(timeoutMs).build()

                val callback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        // Unregistering first stops further deliveries; the isActive check avoids
                        // resuming after a timeout.
                        client.removeLocationUpdates(this)
                        val loc = result.lastLocation
                        if (cont.isActive) {
                            cont.resume(loc?.let { GeoPoint(it.latitude, it.longitude, it.accuracy) })
                        }
                    }
                }
                // The callback runs on the main thread.
                client.requestLocationUpdates(request, callback, Looper.getMainLooper())
                cont.invokeOnCancellation { client.removeLocationUpdates(callback) }
            }
        }
    }
}
