package com.renvatix.gnsslogger.domain

import kotlin.math.pow

/**
 * Turns raw barometric pressure into a height above mean sea level, and measures that against the
 * GPS height so the two agree on the screen.
 *
 * A barometric height is quoted *against* the GPS height: its offset from it is measured, averaged
 * over nearby fixes and added back on.
 */
object Barometer {
    /**
     * Sea-level pressure in hectopascals — the reference the altitude formula is anchored to. Only
     * the correction against GPS recovers an absolute height, so the precise figure barely matters.
     */
    private const val SEA_LEVEL_HPA = 1013.25

    /** Height in metres for [pressureHpa] under the standard atmosphere formula. */
    fun altitudeMeters(pressureHpa: Double): Double =
        44330.77 * (1 - (pressureHpa / SEA_LEVEL_HPA).pow(0.190263))

    /**
     * A barometric height for every fix in [segment], or null for a fix that carries no pressure.
     * Each height is the fix's barometric height plus the mean offset of GPS height over barometric
     * height among the fixes within [LEVEL_WINDOW_MILLIS] either side of it.
     *
     * There is nothing to correct against without both, so a segment with fewer than two fixes
     * carrying both a GPS height and a pressure returns null.
     */
    fun heights(segment: List<Fix>): List<Double?>? {
        // For example, 1000 hPa gives about 111 m and 1013.25 hPa gives 0 m. A fix without
        // pressure stays null.
        val barometric = segment.map { fix -> fix.pressureHpa?.let { altitudeMeters(it.toDouble()) } }
        // The offset is GPS height minus barometric height, preferring mslAltitude. It is null
        // when either height is missing.
        val bias = segment.mapIndexed { i, fix -> (fix.mslAltitude ?: fix.altitude)?.minus(barometric[i] ?: return@mapIndexed null) }
        val known = bias.filterNotNull()
        if (known.size < 2) return null
        val overallBias = known.average()
        // A two-pointer window over time that relies on the fixes being in ascending timeMillis
        // order. sum and n hold the offsets currently inside it.
        var left = 0
        var right = -1
        var sum = 0.0
        var n = 0
        return segment.mapIndexed { i, fix ->
            while (right < segment.lastIndex && segment[right + 1].timeMillis <= fix.timeMillis + LEVEL_WINDOW_MILLIS) {
                right++
                bias[right]?.let {
                    sum += it
                    n++
                }
            }
            // Drops fixes more than 10 minutes earlier. left never passes i, because a fix always
            // lies within its own window.
            while (segment[left].timeMillis < fix.timeMillis - LEVEL_WINDOW_MILLIS) {
                bias[left]?.let {
                    sum -= it
                    n--
                }
                left++
            }
            // With no offset inside the window, fall back to the mean offset over the whole segment.
            barometric[i]?.plus(if (n > 0) sum / n else overallBias)
        }
    }

    /** How far either side of a fix the offsets are averaged. */
    private const val LEVEL_WINDOW_MILLIS = 10 * 60_000L
}
