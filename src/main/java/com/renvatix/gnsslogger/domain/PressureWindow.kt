package com.renvatix.gnsslogger.domain

/** Pressure readings over the trailing [WINDOW_MILLIS]. */
class PressureWindow {
    private val readings = ArrayDeque<Pair<Long, Float>>()

    fun add(atMillis: Long, pressureHpa: Float) {
        readings.addLast(atMillis to pressureHpa)
        // A reading exactly WINDOW_MILLIS old is kept. first() cannot fail because a reading was
        // just added.
        while (readings.first().first < atMillis - WINDOW_MILLIS) readings.removeFirst()
    }

    /** Average over the trailing window as of [nowMillis], or null when empty. */
    fun average(nowMillis: Long): Float? =
        readings.filter { (t, _) -> t >= nowMillis - WINDOW_MILLIS }
            .map { (_, p) -> p }.takeIf { it.isNotEmpty() }?.average()?.toFloat()

    /**
     * Example: readings at 1000 and 5000 ms; average(5000) keeps only the 5000 reading.
     */
    companion object { const val WINDOW_MILLIS = 3_000L }
}
