package com.renvatix.gnsslogger.domain

/**
 * Summary figures computed from a track's fixes. Ascent, descent, lowest and highest are
 * null when the track has no altitude data.
 */
data class TrackStats(
    val distanceMeters: Double = 0.0,
    val recordedMillis: Long = 0,
    val movingMillis: Long = 0,
    val averageSpeed: Double? = null,
    val maxSpeed: Double? = null,
    val ascentMeters: Double? = null,
    val descentMeters: Double? = null,
    val lowestMeters: Double? = null,
    val highestMeters: Double? = null,
    /**
     * Length of the graded stretches, each weighted by [TrackStatistics.walkingCost] of its
     * gradient relative to level walking. Null when no stretch has a gradient.
     */
    val flatEquivalentMeters: Double? = null,
    /**
     * True when at least one segment's heights came from [Barometer.heights] rather than
     * GNSS altitude.
     */
    val barometric: Boolean = false,
    val stretches: List<Stretch> = emptyList(),
)
