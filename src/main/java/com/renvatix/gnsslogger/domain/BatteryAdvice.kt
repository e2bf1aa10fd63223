package com.renvatix.gnsslogger.domain

/**
 * Turns the session's battery use into how much it fell an hour, the share of the session the
 * screen was on, and the suggestions those figures support.
 */
object BatteryAdvice {
    /** Drain of at least this many percent an hour counts as heavy. */
    private const val HIGH_DRAIN_PER_HOUR = 5.0

    /** A screen on for at least this share of the session is worth saying something about. */
    private const val HIGH_SCREEN_SHARE = 0.25

    /** A mean fix interval at or below this counts as frequent. */
    private const val FREQUENT_FIX_MILLIS = 2_000L

    private const val HOUR_MILLIS = 3_600_000.0

    /** Too short a session to have drained anything worth dividing out. */
    private const val MIN_DURATION_MILLIS = 10 * 60_000L

    /**
     * The battery story of one session. Any input can be missing — level unreadable, session too
     * short — and the report still says what it has: the absent parts stay null and the
     * suggestions list holds whatever it can support, including none.
     */
    fun report(
        batteryStart: Int?,
        batteryEnd: Int?,
        durationMillis: Long,
        screenOnMillis: Long?,
        meanFixIntervalMillis: Long?,
    ): BatteryReport {
        // A battery level that rose gives null, and an unchanged level gives 0.0. For example, 80
        // to 70 over 2 hours is 5 per hour, which already counts as heavy.
        val percentPerHour =
            if (batteryStart != null && batteryEnd != null && batteryEnd <= batteryStart &&
                durationMillis >= MIN_DURATION_MILLIS
            ) {
                (batteryStart - batteryEnd).toDouble() / (durationMillis.toDouble() / HOUR_MILLIS)
            } else {
                null
            }
        // The durationMillis > 0 check avoids dividing by zero. Screen-on time beyond the
        // session's length is clamped to a share of 1.0.
        val screenOnShare =
            if (screenOnMillis != null && durationMillis > 0) {
                (screenOnMillis.toDouble() / durationMillis).coerceIn(0.0, 1.0)
            } else {
                null
            }
        val suggestions =
            buildList {
                if (screenOnShare != null && screenOnShare >= HIGH_SCREEN_SHARE) add(BatterySuggestion.SCREEN)
                // This needs both heavy drain and frequent fixes. A missing rate or interval adds
                // no suggestion.
                if (percentPerHour != null &&
                    percentPerHour >= HIGH_DRAIN_PER_HOUR &&
                    meanFixIntervalMillis != null &&
                    meanFixIntervalMillis <= FREQUENT_FIX_MILLIS
                ) {
                    add(BatterySuggestion.FIX_INTERVAL)
                }
            }
        return BatteryReport(percentPerHour, screenOnShare, suggestions)
    }
}
