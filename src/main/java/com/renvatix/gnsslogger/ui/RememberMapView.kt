package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.osmdroid.views.MapView

/**
 * An osmdroid map kept for the composition: it resumes and pauses with the lifecycle and is
 * detached when it leaves the composition.
 */
@Composable
fun rememberMapView(): MapView {
    val context = LocalContext.current
    val mapView = remember { MapView(context).apply { setMultiTouchControls(true) } }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, mapView) {
        val observer = MapViewLifecycleObserver(mapView)
        lifecycle.addObserver(observer)
        RememberMapViewDisposable(lifecycle, observer, mapView)
    }
    return mapView
}
