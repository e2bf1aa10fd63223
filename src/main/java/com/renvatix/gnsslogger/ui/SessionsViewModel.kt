package com.renvatix.gnsslogger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvatix.gnsslogger.GnssLoggerApp
import com.renvatix.gnsslogger.data.SessionSummary
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Observes the session list and supports bulk delete.
 */
class SessionsViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<GnssLoggerApp>()

    /** All sessions. Null until the first emission. */
    val sessions: StateFlow<List<SessionSummary>?> =
        app.repository.sessions.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_DELAY_MILLIS), null)

    /** Deletes the given sessions. */
    fun delete(ids: Set<Long>) {
        // Callers get no completion or error signal, and the delete is cancelled if the ViewModel
        // is cleared before it finishes.
        viewModelScope.launch { app.repository.deleteSessions(ids) }
    }
}
