/*
 * Builds the Settings screen's state by combining two app settings flows with a
 * battery-optimisation flag held here, and passes threshold changes straight to the app settings.
 * Nothing in this class watches the battery flag, so callers must invoke refresh() to update it.
 */
package com.renvatix.gnsslogger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvatix.gnsslogger.GnssLoggerApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Exposes the user-tunable logging thresholds plus read-only device facts the UI shows (battery
 * optimisation state, whether a barometer is present).
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<GnssLoggerApp>()

    // Re-evaluated on refresh().
    private val batteryOptimised = MutableStateFlow(app.isBatteryOptimised())

    /**
     * The initial value is built from the current values of the three flows, so the screen shows
     * the real settings before the first emission. Barometer presence is read again only when one
     * of the three flows emits.
     */
    val state: StateFlow<SettingsUiState> =
        combine(
            app.settings.fixIntervalMillis,
            app.settings.minAccuracyMeters,
            batteryOptimised,
        ) { fixInterval, minAccuracy, optimised ->
            SettingsUiState(fixInterval, minAccuracy, optimised, app.pressureSource.available)
        }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(STOP_DELAY_MILLIS),
            SettingsUiState(
                app.settings.fixIntervalMillis.value,
                app.settings.minAccuracyMeters.value,
                batteryOptimised.value,
                app.pressureSource.available,
            ),
        )

    fun setFixInterval(millis: Long) {
        app.settings.setFixInterval(millis)
    }

    fun setMinAccuracy(meters: Float?) {
        app.settings.setMinAccuracy(meters)
    }

    /** Re-reads the battery optimisation state. */
    fun refresh() {
        // MutableStateFlow ignores a value equal to the current one, so state emits only when the
        // flag actually changes.
        batteryOptimised.value = app.isBatteryOptimised()
    }
}
