/*
 * Shows one of five screens, chosen by a saved screen name, and passes along the session id picked
 * on the sessions list. Each branch gets its ViewModel, sets up its back handling and hands the
 * screen lambdas that switch the name. The crash report dialog is drawn after whichever screen is
 * active.
 */
package com.renvatix.gnsslogger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renvatix.gnsslogger.ui.MainActivity.Companion.SCREEN_DETAIL
import com.renvatix.gnsslogger.ui.MainActivity.Companion.SCREEN_MAIN
import com.renvatix.gnsslogger.ui.MainActivity.Companion.SCREEN_SESSIONS
import com.renvatix.gnsslogger.ui.MainActivity.Companion.SCREEN_SETTINGS
import com.renvatix.gnsslogger.ui.MainActivity.Companion.SCREEN_WAYPOINTS

/**
 * Renders the screens and routes between them.
 */
@Composable
fun MainActivityContent() {
    // A simple router by screen name plus the selected id. rememberSaveable keeps the state across
    // rotation and process death.
    var screen by rememberSaveable { mutableStateOf(SCREEN_MAIN) }
    // Only the detail screen reads this; onOpen sets it before switching screens, and it starts at
    // 0L.
    var selectedSessionId by rememberSaveable { mutableLongStateOf(0L) }

    // The else branch also catches SCREEN_MAIN and any unknown name, so the main screen is the
    // fallback.
    when (screen) {
        SCREEN_SETTINGS -> {
            // BackHandler is only in the composition while this branch is shown, so system back
            // here returns to main.
            BackHandler { screen = SCREEN_MAIN }
            val viewModel: SettingsViewModel = viewModel()
            SettingsScreen(viewModel = viewModel, onBack = { screen = SCREEN_MAIN })
        }
        SCREEN_SESSIONS -> {
            BackHandler { screen = SCREEN_MAIN }
            val viewModel: SessionsViewModel = viewModel()
            SessionsScreen(
                viewModel = viewModel,
                onBack = { screen = SCREEN_MAIN },
                onOpen = { id ->
                    selectedSessionId = id
                    screen = SCREEN_DETAIL
                },
            )
        }
        SCREEN_DETAIL -> {
            // Back from the detail screen goes to the sessions list, not main, matching onBack
            // below.
            BackHandler { screen = SCREEN_SESSIONS }
            // The key includes the id, so each selected session gets its own ViewModel instance.
            val viewModel: SessionDetailViewModel = viewModel(
                key = "session-$selectedSessionId",
                factory = SessionDetailViewModel.factory(selectedSessionId),
            )
            // For example, opening session 42 and then session 7 gives keys "session-42" and
            // "session-7", and reopening 42 reuses its instance.
            SessionDetailScreen(viewModel = viewModel, onBack = { screen = SCREEN_SESSIONS })
        }
        SCREEN_WAYPOINTS -> {
            BackHandler { screen = SCREEN_MAIN }
            val viewModel: WaypointsViewModel = viewModel()
            WaypointsScreen(viewModel = viewModel, onBack = { screen = SCREEN_MAIN })
        }
        else -> {
            // Main registers no BackHandler, so system back falls through to the activity's
            // default handling.
            val viewModel: MainViewModel = viewModel()
            MainScreen(
                viewModel = viewModel,
                onNavigateToSettings = { screen = SCREEN_SETTINGS },
                onNavigateToSessions = { screen = SCREEN_SESSIONS },
                onNavigateToWaypoints = { screen = SCREEN_WAYPOINTS },
            )
        }
    }

    // It sits outside the when, so it can show on top of any screen.
    CrashReportDialog()
}
