package com.renvatix.gnsslogger.domain

/** A short span of track with its speed, elevation and gradient. */
data class Stretch(
    val startMeters: Double,
    val lengthMeters: Double,
    val startMillis: Long,
    val endMillis: Long,
    val speed: Double,
    val elevationMeters: Double?,
    val gradient: Double?,
    val segment: Int,
) {
    /** Distance along the track at which this span ends, in metres. */
    val endMeters: Double
        get() = startMeters + lengthMeters

    /** Plain category of the terrain over this span, or null if there is no gradient. */
    val slope: Slope?
        get() = gradient?.let {
            // Both bounds are strict, so a gradient of exactly 0.03 or -0.03 counts as LEVEL
            // rather than UP or DOWN.
            when {
                it > TrackStatistics.SLOPE_GRADIENT -> Slope.UP
                it < -TrackStatistics.SLOPE_GRADIENT -> Slope.DOWN
                else -> Slope.LEVEL
            }
        }
}
