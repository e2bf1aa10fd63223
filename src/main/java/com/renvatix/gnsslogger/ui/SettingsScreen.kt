/*
 * Shows and edits the logger's settings. SettingsScreen reads state from a SettingsViewModel and
 * asks it to refresh each time the screen resumes. It reads the app version once, then passes
 * everything to SettingsContent as plain values and lambdas. SettingsContent draws a scrolling
 * column: radio lists for fix interval and minimum accuracy, which send choices back through the
 * callbacks; notes on height source and background running; and a version line.
 */
package com.renvatix.gnsslogger.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.data.Settings
import com.renvatix.gnsslogger.domain.Display

/** Intent to the system's battery-optimisation settings screen. */
fun batteryOptimisationSettings(): Intent =
    Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

/**
 * Holds all Android and view-model wiring. SettingsContent receives only values and callbacks and
 * holds no view-model reference.
 */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates pause while the screen is hidden.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Re-read the state every time the screen resumes.
    LifecycleResumeEffect(Unit) {
        // Runs on every resume, so state that can change while the user is elsewhere, such as
        // battery exemption granted in system settings, is re-read when they come back.
        viewModel.refresh()
        // There is nothing to undo on pause, but the effect block must end with onPauseOrDispose.
        onPauseOrDispose { }
    }
    val version = remember {
        // remember has no keys, so the package lookup runs once per composition. A null
        // versionName falls back to an empty string so the version line still renders.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    SettingsContent(
        state = state,
        version = version,
        onBack = onBack,
        onFixInterval = viewModel::setFixInterval,
        onMinAccuracy = viewModel::setMinAccuracy,
        onBatterySettings = {
            context.startActivity(batteryOptimisationSettings())
        },
    )
}

/**
 * Opt-in is needed because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsContent(
    state: SettingsUiState,
    version: String,
    onBack: () -> Unit,
    onFixInterval: (Long) -> Unit,
    onMinAccuracy: (Float?) -> Unit,
    onBatterySettings: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.action_back),
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            Section(R.string.settings_interval, R.string.settings_interval_note)
            // Each interval becomes one radio row. The label divides by 1000 with integer
            // division, so 5000 ms shows as 5 and 1500 ms as 1. If the state's interval is not in
            // the list, no row is selected.
            Settings.FIX_INTERVALS_MILLIS.forEach { interval ->
                Option(
                    label = stringResource(
                        R.string.settings_interval_option,
                        interval / 1000,
                    ),
                    selected = state.fixIntervalMillis == interval,
                    onSelect = { onFixInterval(interval) },
                )
            }
            HorizontalDivider(Modifier.padding(top = 8.dp))

            Section(R.string.settings_accuracy, R.string.settings_accuracy_note)
            // The list may hold null, which gets the "all" label. Selection compares nullable
            // Floats for equality, so a null minAccuracyMeters selects that row, and a non-null
            // value selects a row only on an exact match.
            Settings.MIN_ACCURACIES_METERS.forEach { value ->
                Option(
                    label = value?.let {
                        // The non-null value is formatted by Display.accuracy before going into
                        // the string resource.
                        stringResource(R.string.settings_accuracy_option, Display.accuracy(it))
                    } ?: stringResource(R.string.settings_accuracy_all),
                    selected = state.minAccuracyMeters == value,
                    onSelect = { onMinAccuracy(value) },
                )
            }
            HorizontalDivider(Modifier.padding(top = 8.dp))

            // Gives information only, with no control. The note switches on whether the device
            // reports a barometer.
            Section(
                R.string.settings_heights,
                if (state.hasBarometer) {
                    R.string.settings_heights_barometer
                } else {
                    R.string.settings_heights_gps
                },
            )
            HorizontalDivider(Modifier.padding(top = 16.dp))

            Section(
                R.string.settings_background,
                if (state.batteryOptimised) {
                    R.string.settings_background_optimised
                } else {
                    R.string.settings_background_exempt
                },
            )
            // The button appears only while the app is battery-optimised. After the user grants an
            // exemption and returns, the resume refresh hides it.
            if (state.batteryOptimised) {
                // heightIn keeps the touch target at least 48 dp tall.
                OutlinedButton(
                    onClick = onBatterySettings,
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .heightIn(min = 48.dp),
                ) {
                    Text(stringResource(R.string.action_battery_settings))
                }
            }
            HorizontalDivider(Modifier.padding(top = 16.dp))

            // The version text comes from SettingsScreen, which read it once.
            Text(
                text = stringResource(R.string.settings_version, version),
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * title and note must both be string resource ids, because each goes straight to stringResource.
 */
@Composable
private fun Section(title: Int, note: Int) {
    Column(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp)) {
        Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(note), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Option(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The whole row is clickable, so tapping the label also selects the option.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onSelect)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The radio button gets the same onSelect, so tapping the row or the button triggers the
        // same selection.
        RadioButton(
            selected = selected,
            onClick = onSelect,
        )
        Text(text = label)
    }
}
