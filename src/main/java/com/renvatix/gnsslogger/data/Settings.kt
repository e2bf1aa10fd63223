package com.renvatix.gnsslogger.data

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The few app-wide settings, backed by [SharedPreferences] and exposed as hot
 * [StateFlow]s.
 */
class Settings(private val preferences: SharedPreferences) {

    /**
     * The value is read from preferences once, at construction. Later changes reach the flow only
     * through the setters below.
     */
    private val _fixIntervalMillis = MutableStateFlow(
        preferences.getLong(KEY_FIX_INTERVAL, DEFAULT_FIX_INTERVAL_MILLIS),
    )
    val fixIntervalMillis: StateFlow<Long> = _fixIntervalMillis

    private val _minAccuracyMeters = MutableStateFlow(readMinAccuracy())
    val minAccuracyMeters: StateFlow<Float?> = _minAccuracyMeters

    private val _batteryNoticeDismissed = MutableStateFlow(
        preferences.getBoolean(KEY_BATTERY_NOTICE_DISMISSED, false),
    )
    val batteryNoticeDismissed: StateFlow<Boolean> = _batteryNoticeDismissed

    fun setFixInterval(millis: Long) {
        // apply() writes to disk asynchronously, while the flow updates at once, so observers see
        // the new interval before it is stored.
        preferences.edit().putLong(KEY_FIX_INTERVAL, millis).apply()
        _fixIntervalMillis.value = millis
    }

    /** Keep only fixes at least this accurate; null keeps every fix. */
    fun setMinAccuracy(meters: Float?) {
        // A null argument is stored as the -1 sentinel. readMinAccuracy maps it back to null.
        preferences.edit().putFloat(KEY_MIN_ACCURACY, meters ?: KEEP_ALL).apply()
        _minAccuracyMeters.value = meters
    }

    fun dismissBatteryNotice() {
        preferences.edit().putBoolean(KEY_BATTERY_NOTICE_DISMISSED, true).apply()
        _batteryNoticeDismissed.value = true
    }

    private fun readMinAccuracy(): Float? {
        val value = preferences.getFloat(KEY_MIN_ACCURACY, KEEP_ALL)
        // A missing key also yields the sentinel, so it reads as null. Any other stored value,
        // even 0, is returned as an active filter.
        return if (value == KEEP_ALL) null else value
    }

    companion object {
        const val DEFAULT_FIX_INTERVAL_MILLIS = 1_000L

        /** Selectable fix intervals, in milliseconds. */
        val FIX_INTERVALS_MILLIS = listOf(1_000L, 5_000L, 15_000L, 30_000L)

        /** Accuracy filter options in meters; null = keep every fix. */
        val MIN_ACCURACIES_METERS: List<Float?> = listOf(null, 20f, 10f)

        // A negative sentinel for "no filter" — SharedPreferences has no null.
        private const val KEEP_ALL = -1f

        private const val KEY_FIX_INTERVAL = "fixIntervalMillis"
        private const val KEY_MIN_ACCURACY = "minAccuracyMeters"
        private const val KEY_BATTERY_NOTICE_DISMISSED = "batteryNoticeDismissed"
    }
}
