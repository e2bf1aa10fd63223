/*
 * Builds the waypoints top bar icons in a row: an import action, an export button for saved
 * places, and an info button that toggles the location formats flag. The state is read during
 * composition, so the export button comes and goes as places change.
 */
package com.renvatix.gnsslogger.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.renvatix.gnsslogger.data.SavedPlaces
import kotlinx.coroutines.CoroutineScope

internal class WaypointsTopBarActions(
    private val showFormats: MutableState<Boolean>,
    private val uiState: State<WaypointsUiState>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: WaypointsViewModel,
    private val exportTitle: String,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        with(rowScope) {
            ImportAction()
            // The export button is left out when places is null or all is empty.
            uiState.value.places?.takeIf { it.all.isNotEmpty() }?.let { places: SavedPlaces ->
                IconButton(onClick = ExportPlacesAction(scope, context, viewModel, places, exportTitle)) {
                    ExportTitleIcon(contentDescription = exportTitle)
                }
            }
            // Keyed on showFormats so recompositions reuse one toggle action instead of building a
            // new one each time.
            val toggleFormats = remember(showFormats) { ToggleFormatsAction(showFormats) }
            IconButton(onClick = toggleFormats) {
                Icon(Icons.Filled.Info, contentDescription = "Location formats")
            }
        }
    }
}
