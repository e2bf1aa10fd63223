package com.renvatix.gnsslogger.domain

import kotlin.math.abs

/**
 * Derives [TrackStats] from a track's fixes.
 */
object TrackStatistics {
    /** Speed (m/s) at or above which a step between two fixes counts as moving. */
    const val MOVING_SPEED = 0.5

    const val SLOPE_GRADIENT = 0.03

    /** Ascent/descent only count altitude changes of at least this size. */
    private const val CLIMB_THRESHOLD_METERS = 3.0

    /** Moving distance after which a stretch is closed. */
    const val STRETCH_METERS = 25.0

    /** Minimum length of the window of stretches a gradient is computed over; see [gradientAround]. */
    private const val GRADIENT_WINDOW_METERS = 100.0

    /** Half-width of the time window altitudes are averaged over. */
    private const val SMOOTHING_MILLIS = 5_000L

    /** Gradients are clamped to ±this in [walkingCost]. */
    private const val MAX_GRADIENT = 0.45

    fun of(fixes: List<Fix>): TrackStats {
        val segments = Track.segments(fixes)
        // No segments means every figure stays at its default, including a recorded time of zero.
        if (segments.isEmpty()) return TrackStats()

        var distance = 0.0
        var moving = 0L
        var ascent = 0.0
        var descent = 0.0
        val allAltitudes = mutableListOf<Double>()
        val stretches = mutableListOf<Stretch>()
        var barometric = false

        for (segment in segments) {
            // Prefer barometric heights when available; otherwise fall back to GNSS altitude.
            val altitudes = Barometer.heights(segment)
                ?.also { barometric = true }
                ?: segment.map { it.mslAltitude ?: it.altitude }
            val smoothed = smoothedAltitudes(segment, altitudes)
            allAltitudes += smoothed.filterNotNull()

            // Hysteresis: only commit to a new reference altitude once the change clears the
            // threshold, so small oscillations don't add up to ascent or descent.
            var committed = smoothed.firstOrNull { it != null }
            for (altitude in smoothed) {
                if (altitude == null || committed == null) continue
                val delta = altitude - committed
                // With 100 m committed, readings of 102 then 104 add nothing and then 4 m of
                // ascent, and 104 becomes the new reference.
                if (abs(delta) >= CLIMB_THRESHOLD_METERS) {
                    // Delta is negative here, so subtracting keeps descent a positive total.
                    if (delta > 0) ascent += delta else descent -= delta
                    committed = altitude
                }
            }

            // A stretch closes after STRETCH_METERS of moving distance, or at the end of the
            // segment. The smoothed altitudes at each stretch's start and end are kept for
            // [gradientAround].
            val stretchList = mutableListOf<Stretch>()
            val stretchStartHeights = mutableListOf<Double?>()
            val stretchEndHeights = mutableListOf<Double?>()
            var stretchStartIndex = 0
            var stretchMeters = 0.0
            var stretchMoving = 0L
            for (i in 1..segment.lastIndex) {
                val previous = segment[i - 1]
                val point = segment[i]
                val from = LatLon(previous.latitude, previous.longitude)
                val to = LatLon(point.latitude, point.longitude)
                val meters = Geo.distanceMeters(from, to)
                val millis = point.timeMillis - previous.timeMillis
                // Prefer the device-reported speed over distance ÷ time when available.
                val speed = point.speed?.toDouble() ?: if (millis > 0) meters / (millis / 1000.0) else 0.0
                // Only moving steps add to distance, so the track distance and the stretch lengths
                // leave out stationary drift.
                if (speed >= MOVING_SPEED) {
                    stretchMeters += meters
                    stretchMoving += millis
                }
                // Stretches never span a segment break; the last one in a segment closes with
                // whatever moving distance it has.
                val closesStretch = stretchMeters >= STRETCH_METERS ||
                    (i == segment.lastIndex && stretchMeters > 0)
                if (closesStretch) {
                    val endAltitude = smoothed[i]
                    val startAltitude = smoothed[stretchStartIndex]
                    stretchStartHeights += startAltitude
                    stretchEndHeights += endAltitude
                    // The gradient is filled in below, once every stretch of this segment exists.
                    stretchList += Stretch(
                        startMeters = distance,
                        lengthMeters = stretchMeters,
                        startMillis = segment[stretchStartIndex].timeMillis,
                        endMillis = point.timeMillis,
                        speed = if (stretchMoving > 0) stretchMeters / (stretchMoving / 1000.0) else 0.0,
                        elevationMeters = endAltitude,
                        gradient = null,
                        segment = point.segment,
                    )
                    // This must follow building the stretch, so its startMeters is the offset
                    // where the stretch starts.
                    distance += stretchMeters
                    moving += stretchMoving
                    // The closing fix also starts the next stretch, so adjacent stretches share a
                    // boundary height.
                    stretchStartIndex = i
                    stretchMeters = 0.0
                    stretchMoving = 0L
                }
            }
            // Gradients use only this segment's stretches, so a window never reaches across a
            // segment break.
            stretches += stretchList.mapIndexed { index, stretch ->
                stretch.copy(gradient = gradientAround(stretchList, stretchStartHeights, stretchEndHeights, index))
            }
        }

        val graded = stretches.filter { it.gradient != null }
        return TrackStats(
            distanceMeters = distance,
            recordedMillis = Track.recordedMillis(fixes),
            movingMillis = moving,
            averageSpeed = if (moving > 0) distance / (moving / 1000.0) else null,
            maxSpeed = fixes.mapNotNull { it.speed?.toDouble() }.maxOrNull(),
            ascentMeters = ascent.takeIf { allAltitudes.isNotEmpty() },
            descentMeters = descent.takeIf { allAltitudes.isNotEmpty() },
            lowestMeters = allAltitudes.minOrNull(),
            highestMeters = allAltitudes.maxOrNull(),
            flatEquivalentMeters = if (graded.isEmpty()) null else {
                // Each graded stretch weighted by its walking cost, relative to level ground.
                graded.sumOf { walkingCost(it.gradient ?: 0.0) * it.lengthMeters } / walkingCost(0.0)
            },
            barometric = barometric,
            stretches = stretches,
        )
    }

    /**
     * Rise over run across a window of stretches grown around [index] until it is at least
     * [GRADIENT_WINDOW_METERS] long or covers every stretch. Null when the height at either
     * end of the window is unknown.
     */
    private fun gradientAround(
        stretches: List<Stretch>,
        startHeights: List<Double?>,
        endHeights: List<Double?>,
        index: Int,
    ): Double? {
        var first = index
        var last = index
        var meters = stretches[index].lengthMeters
        // Each pass adds a stretch on both sides where possible, so the window can pass the
        // target. With 25 m stretches, an interior index reaches 125 m over five stretches, and
        // index 0 reaches 100 m over four.
        while (meters < GRADIENT_WINDOW_METERS && (first > 0 || last < stretches.lastIndex)) {
            if (first > 0) meters += stretches[--first].lengthMeters
            if (last < stretches.lastIndex) meters += stretches[++last].lengthMeters
        }
        val startHeight = startHeights[first] ?: return null
        val endHeight = endHeights[last] ?: return null
        // A 5 m rise over a 125 m window gives 0.04.
        return (endHeight - startHeight) / meters
    }

    /**
     * Cost of walking per meter at [gradient], as a quintic in the gradient. Gradients past
     * ±[MAX_GRADIENT] are clamped.
     */
    fun walkingCost(gradient: Double): Double {
        // The result at 0 is 2.5. At 0.1 it is about 4.90, or 1.96 times level, and at -0.1 about
        // 1.13, or 0.45 times level.
        val i = gradient.coerceIn(-MAX_GRADIENT, MAX_GRADIENT)
        return 280.5 * i * i * i * i * i - 58.7 * i * i * i * i - 76.8 * i * i * i + 51.9 * i * i +
            19.6 * i + 2.5
    }

    /** Per-fix altitude averaged over a ±5s time window; null passes through. */
    private fun smoothedAltitudes(segment: List<Fix>, altitudes: List<Double?>): List<Double?> {
        var windowStart = 0
        var windowEnd = 0
        return segment.mapIndexed { i, fix ->
            altitudes[i] ?: return@mapIndexed null
            // Both window ends only move forward, which assumes fix times don't decrease within a
            // segment. The current fix stops windowStart at i at the latest.
            while (segment[windowStart].timeMillis < fix.timeMillis - SMOOTHING_MILLIS) windowStart++
            while (windowEnd < segment.lastIndex &&
                segment[windowEnd + 1].timeMillis <= fix.timeMillis + SMOOTHING_MILLIS
            ) windowEnd++
            (windowStart..windowEnd).mapNotNull { altitudes[it] }.average()
        }
    }
}
