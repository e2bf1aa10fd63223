package com.renvatix.gnsslogger.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.renvatix.gnsslogger.GnssLoggerApp
import com.renvatix.gnsslogger.domain.Display
import com.renvatix.gnsslogger.domain.ExportFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Observes one session and its fixes, and exports it.
 *
 * [state] is null while the session is missing.
 */
class SessionDetailViewModel(
    application: Application,
    private val sessionId: Long,
) : AndroidViewModel(application) {

    private val app = getApplication<GnssLoggerApp>()

    /**
     * combine emits only once both flows have emitted, and a missing session maps to null.
     * WhileSubscribed(STOP_DELAY_MILLIS) keeps upstream collection alive for 5 s after the last subscriber
     * leaves, so a quick resubscribe such as a rotation reuses the current value.
     */
    val state: StateFlow<SessionDetailState?> =
        combine(app.repository.session(sessionId), app.repository.fixes(sessionId)) { session, fixes ->
            session?.let { SessionDetailState(it, fixes) }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_DELAY_MILLIS), null)

    /** Writes the session's track to a cache file and returns it. */
    suspend fun exportFile(startedAt: Long, format: ExportFormat): File = withContext(Dispatchers.IO) {
        val dir = File(app.cacheDir, "exports").apply { mkdirs() }
        // The same start time and format always give the same name, so exporting again overwrites
        // the earlier cache file.
        val file = File(dir, exportName(startedAt, format))
        file.writeText(export(startedAt, format))
        file
    }

    /** Writes the session's track to a cache file and shares it through the chooser. */
    suspend fun share(context: Context, startedAt: Long, format: ExportFormat, title: String) {
        shareFile(context, exportFile(startedAt, format), format.mimeType, title)
    }

    /** Writes the session's track to the given [uri]; does nothing if no stream can be opened. */
    suspend fun exportTo(uri: Uri, startedAt: Long, format: ExportFormat) =
        withContext(Dispatchers.IO) {
            val text = export(startedAt, format)
            // The text is built before the stream is opened, so a failed export leaves the target
            // untouched. A null stream writes nothing and raises no error.
            app.contentResolver.openOutputStream(uri)?.use {
                it.write(text.toByteArray(Charsets.UTF_8))
            }
        }

    /** Suggested download file name: `gnss_track_<yyyyMMdd_HHmmss>.<extension>`. */
    fun exportName(startedAt: Long, format: ExportFormat): String {
        // The stamp uses the device's current zone, so one session can be named differently after
        // a zone change. The name has one-second resolution.
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
            .format(Instant.ofEpochMilli(startedAt).atZone(ZoneId.systemDefault()))
        return "gnss_track_$stamp.${format.extension}"
    }

    private suspend fun export(startedAt: Long, format: ExportFormat): String =
        app.repository.export(
            sessionId,
            format,
            Display.dateTime(startedAt, ZoneId.systemDefault()),
        )

    companion object {
        fun factory(sessionId: Long): ViewModelProvider.Factory = viewModelFactory {
            // APPLICATION_KEY must be present in the creation extras; checkNotNull throws at
            // creation otherwise.
            initializer { SessionDetailViewModel(checkNotNull(this[APPLICATION_KEY]), sessionId) }
        }
    }
}
