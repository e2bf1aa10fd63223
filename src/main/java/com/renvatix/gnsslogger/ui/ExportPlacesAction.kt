/*
 * Click handler whose work runs in a coroutine launched in the given scope, so cancelling that
 * scope cancels an export in progress; the chooser gets the file from viewModel.exportFile, the
 * GPX MIME type and exportTitle.
 */
package com.renvatix.gnsslogger.ui

import android.content.Context
import com.renvatix.gnsslogger.data.SavedPlaces
import com.renvatix.gnsslogger.domain.ExportFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Writes the saved places as GPX, then shares the file through the chooser. */
internal class ExportPlacesAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: WaypointsViewModel,
    private val places: SavedPlaces,
    private val exportTitle: String,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            shareFile(context, viewModel.exportFile(places), ExportFormat.GPX.mimeType, exportTitle)
        }
    }
}
