/*
 * Turns Android location callbacks into a cold Flow of LocationFix values. Each collection first
 * checks that fine or coarse permission is granted and that GPS or network location is on, and
 * fails the flow with an exception if not. It then registers one listener on every enabled
 * provider, called on the main looper. Only fixes that report an accuracy are forwarded. When the
 * flow closes, by error or by cancellation, awaitClose unregisters the listener.
 */
package com.ralsalio.deliverypartner.gps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow

class ForegroundLocationSource(context: Context) : LocationSource {
    /**
     * Keeps the application context, so a long-lived flow does not hold on to an Activity.
     */
    private val app = context.applicationContext

    override fun fixes(): Flow<LocationFix> = callbackFlow {
        // Either permission is enough; with coarse only, fixes may be less precise.
        val fine = app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) {
            close(SecurityException("Location permission is required."))
            return@callbackFlow
        }
        val manager = app.getSystemService(LocationManager::class.java)!!
        // Providers are chosen once, at collection time; one enabled later is not added, since
        // onProviderEnabled does nothing.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { manager.isProviderEnabled(it) }
        if (providers.isEmpty()) {
            close(IllegalStateException("Turn on device location, then restart route GPS."))
            return@callbackFlow
        }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Fixes without an accuracy value are dropped.
                if (!location.hasAccuracy()) return
                // trySend does not block the main thread, and its result is ignored, so a fix is
                // lost if the buffer is full. The last field is the fix age in ms: now
                // 5_000_000_000 ns minus a stamp of 3_500_000_000 ns gives 1500; a negative result
                // is clamped to 0.
                trySend(
                    LocationFix(
                        location.latitude,
                        location.longitude,
                        location.accuracy,
                        location.time,
                        ((SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L).coerceAtLeast(0)
                    )
                )
            }

            override fun onProviderEnabled(provider: String) = Unit
            // Losing one provider is tolerated; the flow fails only when none of the chosen
            // providers is still enabled.
            override fun onProviderDisabled(provider: String) {
                if (providers.none(manager::isProviderEnabled)) {
                    close(IllegalStateException("Device location is off. Enable it, then restart route GPS."))
                }
            }
            @Deprecated("Legacy callback")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        }
        try {
            // Each provider sends updates at most every 20 s, with no minimum distance, so with
            // both enabled their fixes are interleaved.
            providers.forEach { provider ->
                manager.requestLocationUpdates(
                    provider,
                    20000L,
                    0f,
                    listener,
                    Looper.getMainLooper()
                )
            }
        } catch (error: SecurityException) {
            // Permission can be revoked between the check and this request; the error then ends
            // the flow.
            close(error)
        }
        // Suspends until the flow is closed or the collector cancels, then removes the listener
        // from all providers.
        awaitClose { manager.removeUpdates(listener) }
    }
}
