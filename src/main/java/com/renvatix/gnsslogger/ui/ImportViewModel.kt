/*
 * Opens a file the user picked, reads at most one byte past a size cap on the IO dispatcher,
 * decodes it as UTF-8 and parses it, then publishes the display name and parse result in state for
 * the UI to show. confirm writes the parsed tracks, loose waypoints and routes through the app's
 * repository and waypoint store on app.appScope rather than viewModelScope, and dismiss drops the
 * pending result. open must run before confirm, because confirm acts only on what state holds.
 */
package com.renvatix.gnsslogger.ui

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvatix.gnsslogger.GnssLoggerApp
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.domain.ImportProblem
import com.renvatix.gnsslogger.domain.ImportResult
import com.renvatix.gnsslogger.domain.ImportedPoint
import com.renvatix.gnsslogger.domain.TrackImport
import com.renvatix.gnsslogger.domain.Waypoint
import com.renvatix.gnsslogger.domain.WaypointSource
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads an exchange file the user picked and, on confirmation, stores it as
 * sessions and waypoints. Nothing is stored until the import is confirmed.
 */
class ImportViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as GnssLoggerApp

    /** The file last opened, pending confirmation. */
    val state = MutableStateFlow<ImportUiState?>(null)

    /** Reads and parses [uri]. Nothing is stored. */
    fun open(uri: Uri) {
        viewModelScope.launch {
            state.value = withContext(Dispatchers.IO) {
                val name = fileName(uri)
                val result = try {
                    val text = app.contentResolver.openInputStream(uri)?.use { input ->
                        // Bounded read: a provider that misreports its size
                        // cannot make us load an unbounded stream.
                        input.readUpTo(MAX_IMPORT_BYTES + 1)
                    }
                    when {
                        text == null -> ImportResult.Failed(ImportProblem.UNREADABLE)
                        // The read asks for one byte more than the cap, so getting that extra byte
                        // proves the file is larger. A 20,971,520-byte file is accepted, and
                        // 20,971,521 bytes is rejected.
                        text.size > MAX_IMPORT_BYTES -> ImportResult.Failed(ImportProblem.TOO_LARGE)
                        else -> TrackImport.parse(String(text, Charsets.UTF_8))
                    }
                } catch (e: IOException) {
                    // A stream that fails partway is reported the same way as a provider that
                    // returns no stream.
                    ImportResult.Failed(ImportProblem.UNREADABLE)
                } catch (e: SecurityException) {
                    ImportResult.Failed(ImportProblem.UNREADABLE)
                }
                ImportUiState(name, result)
            }
        }
    }

    fun confirm() {
        val pending = state.value ?: return
        // A failed result, or an Ok result with no file, leaves state unchanged and imports
        // nothing.
        val result = pending.result as? ImportResult.Ok ?: return
        val file = result.file ?: return
        // Clearing state before the launch means a second confirm returns at the null check
        // instead of importing the same file twice.
        state.value = null
        // Taken once, so every waypoint from this import gets the same creation time.
        val now = System.currentTimeMillis()
        app.appScope.launch(Dispatchers.IO) {
            file.tracks.forEach { session ->
                app.repository.importTrack(session.fixes, importedFrom = pending.fileName)
            }
            app.waypoints.add(
                waypoints(file.waypoints, pending.fileName, now),
            )
            // Each route's stops are added in a separate call under the route's own name, falling
            // back to a name built from the file name.
            file.routes.forEach { route ->
                app.waypoints.add(
                    waypoints(route.stops, pending.fileName, now),
                    routeName = route.name ?: importedRouteName(pending.fileName),
                )
            }
        }
    }

    fun dismiss() {
        state.value = null
    }

    /**
     * Unnamed points get a 1-based default name, so the third point in the list becomes index 3.
     */
    private fun waypoints(
        points: List<ImportedPoint>,
        fileName: String,
        now: Long,
    ): List<Waypoint> = points.mapIndexed { index, point ->
        Waypoint(
            name = point.name ?: app.getString(R.string.waypoint_default_name, index + 1),
            latitude = point.position.latitude,
            longitude = point.position.longitude,
            source = WaypointSource.IMPORTED,
            // The file's name, shown as "Imported from" in the waypoint's details.
            originalText = fileName,
            createdAtMillis = now,
        )
    }

    private fun InputStream.readUpTo(limit: Int): ByteArray {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        while (buffer.size() < limit) {
            // Each read is capped at the room left under the limit. After 320 full 64 KiB chunks
            // (20,971,520 bytes), the next read asks for just 1 byte.
            val read = read(chunk, 0, chunk.size.coerceAtMost(limit - buffer.size()))
            // A negative count marks end of stream. A read of 0 just loops again.
            if (read < 0) break
            buffer.write(chunk, 0, read)
        }
        return buffer.toByteArray()
    }

    private fun fileName(uri: Uri): String = try {
        app.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    } catch (e: SecurityException) {
        // If the provider denies the name query, the name falls back to the URI's last path
        // segment, or to an empty string.
        null
    } ?: uri.lastPathSegment.orEmpty()

    private companion object {
        /** Largest exchange file accepted, in bytes. */
        const val MAX_IMPORT_BYTES: Int = 20 * 1024 * 1024
    }
}
