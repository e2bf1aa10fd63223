package com.renvatix.gnsslogger.domain

/** Work out the structure of a loaded track: its segments, and how evenly it was sampled. */
object Track {
    /**
     * Split the track wherever a [Fix] carries a segment number different from the
     * one before it.
     */
    fun segments(fixes: List<Fix>): List<List<Fix>> {
        val segments = mutableListOf<MutableList<Fix>>()
        for (fix in fixes) {
            val open = segments.lastOrNull()
            // Compares only with the previous fix, so a segment number that recurs later opens a
            // new list.
            if (open == null || open.last().segment != fix.segment) {
                segments.add(mutableListOf())
            }
            segments.last().add(fix)
        }
        return segments
    }

    /**
     * The mean time between fixes, in milliseconds, or null if there are no two
     * fixes in the same segment.
     *
     * Measured per segment, and only within each one: the time across a gap between
     * segments is not counted.
     */
    fun meanIntervalMillis(fixes: List<Fix>): Long? {
        val steps = segments(fixes).sumOf { it.size - 1 }
        // Single-fix segments add neither steps nor time. Division truncates: 1000 ms over 3 steps
        // gives 333.
        return if (steps > 0) recordedMillis(fixes) / steps else null
    }

    /**
     * The time spent recording, in milliseconds. The time between segments is left out.
     */
    fun recordedMillis(fixes: List<Fix>): Long =
        segments(fixes).sumOf { it.last().timeMillis - it.first().timeMillis }
}
