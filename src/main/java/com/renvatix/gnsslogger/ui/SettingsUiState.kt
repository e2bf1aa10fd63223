package com.renvatix.gnsslogger.ui

/** The Settings screen's state: the two configurable thresholds and read-only device facts. */
data class SettingsUiState(
    val fixIntervalMillis: Long,
    val minAccuracyMeters: Float?,
    val batteryOptimised: Boolean,
    val hasBarometer: Boolean,
)
