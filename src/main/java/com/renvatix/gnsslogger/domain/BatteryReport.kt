package com.renvatix.gnsslogger.domain

/**
 * The part of a session's battery story that is worth the operator's attention. Null fields mean
 * the reading could not be made.
 */
data class BatteryReport(
    /** Battery percent used per hour. Null when the session was too short for the rate to mean
     * anything, the level did not fall, or the level could not be read. */
    val percentPerHour: Double? = null,
    /** The share of the session the screen was on, 0.0..1.0. */
    val screenOnShare: Double? = null,
    /** The suggestions that apply to this session. */
    val suggestions: List<BatterySuggestion> = emptyList(),
)
