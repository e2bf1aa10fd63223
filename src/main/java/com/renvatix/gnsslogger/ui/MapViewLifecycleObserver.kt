/*
 * Keeps an osmdroid MapView in step with its host's lifecycle by forwarding each resume and pause
 * event to the map's own onResume and onPause.
 */
package com.renvatix.gnsslogger.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.osmdroid.views.MapView

/**
 * The [rememberMapView] lifecycle observer: forwards resume and pause to [mapView].
 */
internal class MapViewLifecycleObserver(
    private val mapView: MapView,
) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        // Other events, including destroy, do nothing here.
        when (event) {
            Lifecycle.Event.ON_RESUME -> mapView.onResume()
            Lifecycle.Event.ON_PAUSE -> mapView.onPause()
            else -> Unit
        }
    }
}
