/*
 * Undoes the map view's lifecycle wiring when the effect is disposed: the observer is
 * unregistered, then the map is detached.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.osmdroid.views.MapView

/**
 * The [rememberMapView] [DisposableEffectResult]: removes [observer] from [lifecycle] and detaches [mapView].
 */
class RememberMapViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering first stops later resume or pause events from reaching the detached map.
        lifecycle.removeObserver(observer)
        mapView.onDetach()
    }
}
