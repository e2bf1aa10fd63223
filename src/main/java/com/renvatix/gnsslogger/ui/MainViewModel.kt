package com.renvatix.gnsslogger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvatix.gnsslogger.GnssLoggerApp
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.domain.Fix
import com.renvatix.gnsslogger.domain.Guidance
import com.renvatix.gnsslogger.domain.LatLon
import com.renvatix.gnsslogger.domain.Waypoint
import com.renvatix.gnsslogger.domain.WaypointSource
import com.renvatix.gnsslogger.location.LocationSource
import com.renvatix.gnsslogger.location.RecordingService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

/**
 * Bridges the live location fix, the recorder and the saved waypoints into a single [uiState].
 *
 * The fix stream only runs while the permission is granted.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as GnssLoggerApp

    /**
     * Read once here; later grants or revocations are picked up only through onPermissionChanged,
     * which switches lastFix between the receiver and a constant null.
     */
    private val permissionGranted = MutableStateFlow(LocationSource.hasPermission(app))

    private val batteryOptimised = MutableStateFlow(app.isBatteryOptimised())

    /** A once-a-second tick so the displayed duration keeps counting while recording. */
    private val clock = flow {
        // This runs only while uiState is collected. It emits before its first delay, so combine
        // is not held back a second waiting for every source to emit.
        while (true) {
            emit(System.currentTimeMillis())
            delay(1_000)
        }
    }

    /** The latest fix from the receiver; `null` until the first one arrives. */
    private val lastFix = permissionGranted.flatMapLatest { granted ->
        if (granted) app.locationSource.fixes
            .onEach { app.navigator.onFix(it) }
            .map<Fix, Fix?> { it }
            .onStart<Fix?> { emit(null) }
        else flowOf(null)
    }

    /** The session being recorded, with its points. */
    private val recording = app.recorder.recording.flatMapLatest { recording ->
        if (recording == null) flowOf(null)
        else app.repository.fixes(recording.sessionId)
            // Skip intermediate updates when the collector falls behind.
            .conflate()
            .map { recording to it }
    }

    /** Whether to warn that the OS may freeze the app while the screen is off. */
    private val batteryNotice = combine(batteryOptimised, app.settings.batteryNoticeDismissed) { on, dismissed ->
        on && !dismissed
    }

    /** State of the receiver, the live fix and the related settings. */
    private val position = combine(
        permissionGranted,
        app.locationSource.gpsEnabled,
        lastFix,
        app.settings.fixIntervalMillis,
        batteryNotice,
    ) { permissionGranted, gpsEnabled, lastFix, intervalMillis, showBatteryNotice ->
        Position(
            permissionGranted = permissionGranted,
            gpsEnabled = gpsEnabled,
            fix = lastFix,
            lastKnown = app.locationSource.lastKnownPosition(),
            fixIntervalMillis = intervalMillis,
            showBatteryNotice = showBatteryNotice,
        )
    }

    /** Saved places plus the draft and guidance being navigated. */
    private val plan = combine(app.waypoints.places, app.navigator.guidance, app.navigator.draft) { waypoints, guidance, draft ->
        Triple(waypoints.all, guidance, draft)
    }

    /**
     * WhileSubscribed(STOP_DELAY_MILLIS) keeps the upstream flows, including the fix stream and the clock,
     * alive for 5 s after the last collector leaves, so a quick resubscribe does not restart them.
     * Until the first combined value arrives, collectors see a state carrying only the permission
     * flag.
     */
    val uiState: StateFlow<MainUiState> = combine(
        position,
        recording,
        app.recorder.message,
        clock,
        plan,
    ) { position, recording, message, now, plan ->
        val session = recording?.first
        // With no active recording this is empty, so the point count shown is 0.
        val points = recording?.second.orEmpty()
        mainUiState(
            position.permissionGranted,
            position.gpsEnabled,
            position.fix,
            position.lastKnown,
            session,
            points.size,
            message,
            now,
            plan.first,
            plan.second,
            plan.third,
            points,
            position.fixIntervalMillis,
            position.showBatteryNotice,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_DELAY_MILLIS),
        initialValue = MainUiState(permissionGranted = permissionGranted.value),
    )

    /** Re-read the permission and battery optimisation state. */
    fun onPermissionChanged() {
        // Setting a different value makes flatMapLatest drop the old fix stream and start or stop
        // the receiver's one.
        permissionGranted.value = LocationSource.hasPermission(app)
        batteryOptimised.value = app.isBatteryOptimised()
    }

    fun dismissBatteryNotice() {
        app.settings.dismissBatteryNotice()
    }

    fun startRecording() = RecordingService.start(app)

    fun pauseRecording() = RecordingService.pause(app)

    fun resumeRecording() = RecordingService.resume(app)

    fun stopRecording() = RecordingService.stop(app)

    fun messageShown() {
        app.recorder.message.value = null
    }

    /** Save a pin at [position], and optionally start guidance to it. */
    fun dropPin(name: String, position: LatLon, goTo: Boolean) {
        // The save is cancelled if the ViewModel is cleared before it completes.
        viewModelScope.launch {
            val waypoint = Waypoint(
                name = name,
                latitude = position.latitude,
                longitude = position.longitude,
                source = WaypointSource.MAP,
                createdAtMillis = System.currentTimeMillis(),
            )
            val saved = app.waypoints.add(listOf(waypoint))
            if (goTo) app.navigator.guidance.value = Guidance(saved)
        }
    }

    /** Start guidance to a single waypoint. */
    fun goTo(waypoint: Waypoint) {
        app.navigator.guidance.value = Guidance(listOf(waypoint))
    }

    fun deleteWaypoint(waypoint: Waypoint) {
        // Stop the navigator tracking the waypoint before deleting it.
        app.navigator.forget(listOf(waypoint.id))
        // The navigator forgets the waypoint synchronously, before the launched delete runs.
        viewModelScope.launch { app.waypoints.delete(waypoint) }
    }

    fun addDraftStop(position: LatLon) {
        // With no draft (null) the tap is ignored; a draft must exist before stops can be added.
        app.navigator.draft.update { it?.plus(position) }
    }

    fun undoDraftStop() {
        // Removing from an empty draft leaves it empty.
        app.navigator.draft.update { it?.dropLast(1) }
    }

    fun discardDraft() {
        app.navigator.draft.value = null
    }

    /** Save the draft as a route, and optionally start guidance along it. */
    fun saveDraft(routeName: String, follow: Boolean) {
        // The stops are captured before the draft is cleared below; an empty or missing draft
        // yields a route with no points.
        val stops = app.navigator.draft.value.orEmpty()
        // All stops in one route share this creation time.
        val now = System.currentTimeMillis()
        // Names are numbered from 1, so the first stop gets index 1.
        val points = stops.mapIndexed { index, position ->
            Waypoint(
                name = app.getString(R.string.waypoint_default_name, index + 1),
                latitude = position.latitude,
                longitude = position.longitude,
                source = WaypointSource.MAP,
                createdAtMillis = now,
            )
        }
        // Clear the draft before the save runs.
        app.navigator.draft.value = null
        viewModelScope.launch {
            val route = app.waypoints.add(points, routeName = routeName.trim())
            if (follow) app.navigator.guidance.value = Guidance(route, routeName = routeName.trim())
        }
    }

    fun previousStop() {
        // When no guidance is active, this does nothing.
        app.navigator.guidance.update { it?.previous() }
    }

    fun nextStop() {
        app.navigator.guidance.update { it?.next() }
    }

    fun stopGuidance() {
        app.navigator.guidance.value = null
    }
}
