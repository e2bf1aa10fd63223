package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.State
import com.renvatix.gnsslogger.domain.LatLon
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

/**
 * Reads [currentOnLongPress] at call-time so the most recently bound callback is the one that runs.
 */
internal class PositionMapLongPressReceiver(
    private val currentOnLongPress: State<(LatLon) -> Unit>,
) : MapEventsReceiver {
    /**
     * Returning false leaves single taps unconsumed, so other overlays and the map still receive
     * them.
     */
    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean = false

    override fun longPressHelper(p: GeoPoint): Boolean {
        currentOnLongPress.value.invoke(LatLon(p.latitude, p.longitude))
        // True marks the long press as handled.
        return true
    }
}
