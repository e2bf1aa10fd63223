/*
 * Composable button panel for the waypoints screen. The two top buttons only raise boolean flags
 * in shared state, so the paste and save-position work happens wherever those flags are read. The
 * save button's enabled state follows uiState. A full-width button below stops following through
 * the view model, then calls onBack.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Action buttons shown above the waypoint list: paste, save position and a full-width bottom action. */
internal class WaypointsScreenColumnContent(private val pasting: MutableState<Boolean>, private val savingPosition: MutableState<Boolean>, private val uiState: State<WaypointsUiState>, private val viewModel: WaypointsViewModel, private val onBack: () -> Unit) {
    /**
     * Reads uiState.value during composition, so this content recomposes whenever here
     * changes.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) on both buttons splits the row evenly. In a 328dp-wide row, 8dp goes to
            // spacing and each button gets 160dp.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // remember, keyed on the pasting state object, keeps one handler across
                // recompositions and rebuilds it only when a different state object is passed in.
                Button(onClick = remember(pasting) { WaypointsScreenPasteAction(pasting) }, modifier = Modifier.weight(1.0f).height(56.dp)) {
                    Text("Paste")
                }
                // Saving the current position needs a known location
                OutlinedButton(onClick = remember(savingPosition) { WaypointsScreenSavePositionAction(savingPosition) }, modifier = Modifier.weight(1.0f).height(56.dp), enabled = uiState.value.here != null) {
                    Text("Save position")
                }
            }
            // This handler is built anew on every composition, unlike the two remembered ones
            // above.
            OutlinedButton(onClick = WaypointsScreenRouteFollowAction(viewModel, onBack), modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                Text("Stop following")
            }
        }
    }

}
