package com.renvatix.gnsslogger.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import com.renvatix.gnsslogger.domain.Fix
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.shareIn

/**
 * Streams fixes from the platform GPS provider at [updates] cadence.
 *
 * Requires `ACCESS_FINE_LOCATION`; without it no updates are requested.
 */
class LocationSource(
    private val context: Context,
    scope: CoroutineScope,
    fixIntervalMillis: StateFlow<Long> = MutableStateFlow(DEFAULT_INTERVAL_MILLIS),
) {
    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Starts true until a request reads the provider's real state, and keeps its last value after
     * the request stops.
     */
    private val _gpsEnabled = MutableStateFlow(true)
    val gpsEnabled: StateFlow<Boolean> = _gpsEnabled

    /**
     * A hot flow of the current GPS fixes.
     *
     * The provider request is keyed on [fixIntervalMillis], so changing it stops the old request
     * and opens a new one: the caller never has to manage listener lifetimes itself.
     * [SharingStarted.WhileSubscribed] lets the request drop once nothing is collecting; the delay
     * gives a short grace window before the request is stopped.
     */
    val fixes: SharedFlow<Fix> =
        fixIntervalMillis
            .flatMapLatest { updates(it) }
            .shareIn(
                scope,
                SharingStarted.WhileSubscribed(stopTimeoutMillis = STOP_DELAY_MILLIS),
                replay = 1,
            )

    /** `intervalMillis` is the minimum time between updates requested from the GPS provider. */
    private fun updates(intervalMillis: Long): Flow<Fix> = callbackFlow {
        // Without permission the flow completes with no fixes, instead of letting
        // requestLocationUpdates throw SecurityException.
        if (!hasPermission(context)) {
            close()
            return@callbackFlow
        }

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // trySend never suspends the looper callback; if the channel buffer is full, this
                // fix is dropped.
                trySend(location.toFix(System.currentTimeMillis()))
            }

            override fun onProviderEnabled(provider: String) {
                _gpsEnabled.value = true
            }

            override fun onProviderDisabled(provider: String) {
                _gpsEnabled.value = false
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }

        // No onProviderEnabled/Disabled callbacks fire just from subscribing, so seed the state
        // explicitly.
        _gpsEnabled.value = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        // Callbacks run on the main looper, so gpsEnabled is written from the main thread.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            intervalMillis,
            // minDistance = 0: emit every fix.
            0f,
            listener,
            Looper.getMainLooper(),
        )

        // Runs when the collector cancels, including when flatMapLatest switches to a new
        // interval, so every request gets exactly one removeUpdates.
        awaitClose { locationManager.removeUpdates(listener) }
    }

    /**
     * Most recent position known to the phone as latitude to longitude, or `null` if location
     * permission isn't granted or no provider has a last known location.
     */
    fun lastKnownPosition(): Pair<Double, Double>? {
        // getLastKnownLocation needs the permission, so return before touching the manager.
        if (!hasPermission(context)) return null

        // GPS_PROVIDER first, then the newest last known location of any provider.
        val best = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager.allProviders
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }

        return best?.let { it.latitude to it.longitude }
    }

    companion object {
        private const val DEFAULT_INTERVAL_MILLIS = 1_000L
        /**
         * The GPS request stays alive for 2 s after the last collector leaves, so resubscribing
         * within that window reuses it along with the replayed fix.
         */
        private const val STOP_DELAY_MILLIS = 2_000L

        /**
         * Only fine location counts; coarse permission alone returns false.
         */
        fun hasPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }
}
