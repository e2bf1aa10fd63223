package com.renvatix.gnsslogger.ui

import com.renvatix.gnsslogger.domain.Fix

/**
 * Position's payload: the permission and GPS state, the live [fix] plus the [lastKnown] location, the
 * [fixIntervalMillis] setting and whether the [showBatteryNotice] banner is shown.
 */
internal data class Position(
    val permissionGranted: Boolean,
    val gpsEnabled: Boolean,
    val fix: Fix?,
    val lastKnown: Pair<Double, Double>?,
    val fixIntervalMillis: Long,
    val showBatteryNotice: Boolean,
)
