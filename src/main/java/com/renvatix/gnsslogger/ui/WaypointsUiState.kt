package com.renvatix.gnsslogger.ui

import com.renvatix.gnsslogger.data.SavedPlaces
import com.renvatix.gnsslogger.domain.LatLon

/**
 * Saved places plus the current device location for the waypoints screen.
 * Both are null until they are known.
 */
data class WaypointsUiState(
    val places: SavedPlaces? = null,
    val here: LatLon? = null,
)
