package com.renvatix.gnsslogger.ui

import com.renvatix.gnsslogger.domain.Fix
import com.renvatix.gnsslogger.domain.FixStatus
import com.renvatix.gnsslogger.domain.LatLon
import com.renvatix.gnsslogger.domain.Waypoint

/** Everything the main screen needs, as one value. */
data class MainUiState(
    /** Location permission held. */
    val permissionGranted: Boolean = false,
    /** Device location switch is on; assumed on by default. */
    val gpsEnabled: Boolean = true,
    val fix: Fix? = null,
    /** Last known position, if any. */
    val lastKnownPosition: Pair<Double, Double>? = null,
    val fixStatus: FixStatus = FixStatus.Waiting,
    val recording: RecordingUi? = null,
    val message: String? = null,
    /** Waypoints to show on the map. */
    val waypoints: List<Waypoint> = emptyList(),
    /** Non-null while guiding to a target. */
    val guidance: GuidanceUi? = null,
    /** Draft-route points, or null when there is no draft. */
    val draft: List<LatLon>? = null,
    /** Live recording trace; empty when not recording. */
    val track: List<Fix> = emptyList(),
    /** Whether to show the battery notice. */
    val showBatteryNotice: Boolean = false,
)
