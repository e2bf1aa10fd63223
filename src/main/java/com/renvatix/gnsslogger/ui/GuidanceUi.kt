package com.renvatix.gnsslogger.ui

import com.renvatix.gnsslogger.domain.Guidance

/**
 * The guidance with its live figures from the current fix; without a fix the figures are null
 * and [arrived] is false.
 */
data class GuidanceUi(
    val guidance: Guidance,
    val distanceMeters: Double? = null,
    val bearingDegrees: Float? = null,
    val remainingMeters: Double? = null,
    val arrived: Boolean = false,
)
