/*
 * Builds the main screen's single state value from raw inputs and one clock reading. Most inputs
 * are copied through unchanged. The fix status uses a staleness timeout derived from the fix
 * interval. An active recording becomes elapsed time and display flags. Guidance gains live
 * distance, bearing, remaining distance and arrival only when a fix exists.
 */
@file:JvmName("MainUiStateKt")

package com.renvatix.gnsslogger.ui

import com.renvatix.gnsslogger.data.Settings
import com.renvatix.gnsslogger.domain.Fix
import com.renvatix.gnsslogger.domain.FixStatus
import com.renvatix.gnsslogger.domain.Geo
import com.renvatix.gnsslogger.domain.Guidance
import com.renvatix.gnsslogger.domain.LatLon
import com.renvatix.gnsslogger.domain.Waypoint
import com.renvatix.gnsslogger.domain.fixStatus
import com.renvatix.gnsslogger.location.Recording

/**
 * nowMillis drives both staleness and elapsed time, so it must share a time base with the
 * recording's startedAtMillis; for example, a start of 1_000 and a now of 61_000 give an
 * elapsedMillis of 60_000.
 */
fun mainUiState(
    permissionGranted: Boolean,
    gpsEnabled: Boolean,
    fix: Fix?,
    lastKnownPosition: Pair<Double, Double>?,
    recording: Recording?,
    pointCount: Int,
    message: String?,
    nowMillis: Long,
    waypoints: List<Waypoint> = emptyList(),
    guidance: Guidance? = null,
    draft: List<LatLon>? = null,
    track: List<Fix> = emptyList(),
    fixIntervalMillis: Long = Settings.DEFAULT_FIX_INTERVAL_MILLIS,
    showBatteryNotice: Boolean = false,
) = MainUiState(
    permissionGranted = permissionGranted,
    gpsEnabled = gpsEnabled,
    fix = fix,
    lastKnownPosition = lastKnownPosition,
    // The staleness timeout follows the fix interval.
    fixStatus = fixStatus(fix, nowMillis, FixStatus.staleAfterMillis(fixIntervalMillis)),
    recording =
        recording?.let {
            // Built only when a recording exists; otherwise recording stays null.
            RecordingUi(
                pointCount = pointCount,
                elapsedMillis = nowMillis - it.startedAtMillis,
                paused = it.paused,
                // Settling is not shown while paused.
                settling = it.settling && !it.paused,
            )
        },
    message = message,
    waypoints = waypoints,
    guidance = guidance?.guidanceUi(fix),
    draft = draft,
    // The live trace is only shown while recording.
    track = if (recording == null) emptyList() else track,
    showBatteryNotice = showBatteryNotice,
)

/** The live figures need a fix; without one only the guidance itself is passed on. */
private fun Guidance.guidanceUi(fix: Fix?): GuidanceUi =
    fix?.let {
        // The current position comes from the fix, and every live figure below is measured from
        // it.
        val here = LatLon(it.latitude, it.longitude)
        // If this is the last stop, remainingMeters is null while distance, bearing and arrival
        // are still computed.
        GuidanceUi(
            guidance = this,
            distanceMeters = this.distanceMeters(here),
            bearingDegrees = Geo.bearingDegrees(here, target.latLon),
            // Nothing remains beyond the last stop.
            remainingMeters = if (isLastStop()) null else this.remainingMeters(here),
            arrived = this.hasArrived(here),
        )
    } ?: GuidanceUi(guidance = this)
