package com.renvatix.gnsslogger.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvatix.gnsslogger.GnssLoggerApp
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.data.SavedPlaces
import com.renvatix.gnsslogger.domain.Display
import com.renvatix.gnsslogger.domain.FixStatus
import com.renvatix.gnsslogger.domain.Guidance
import com.renvatix.gnsslogger.domain.LatLon
import com.renvatix.gnsslogger.domain.ParsedCoordinate
import com.renvatix.gnsslogger.domain.ParsedLine
import com.renvatix.gnsslogger.domain.Route
import com.renvatix.gnsslogger.domain.TrackExport
import com.renvatix.gnsslogger.domain.Waypoint
import com.renvatix.gnsslogger.domain.WaypointSource
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Backs the waypoints screen: saved places and routes together with the live position.
 */
class WaypointsViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as GnssLoggerApp

    /** The live fix, only while it is not stale. */
    private val here: Flow<LatLon?> = app.locationSource.fixes
        .filter {
            // The interval is read per fix, so a changed setting applies to the next fix. A stale
            // fix is dropped, not turned into null.
            val interval = app.settings.fixIntervalMillis.value
            System.currentTimeMillis() - it.receivedAtMillis <= FixStatus.staleAfterMillis(interval)
        }
        .map { LatLon(it.latitude, it.longitude) as LatLon? }
        // No fix yet is ordinary, not an error: the list still shows.
        .onStart { emit(null) }

    /**
     * WhileSubscribed(STOP_DELAY_MILLIS) keeps the upstream alive for five seconds after the last collector
     * leaves, so a quick resubscribe does not restart it.
     */
    val state: StateFlow<WaypointsUiState> = combine(app.waypoints.places, here) { places, here ->
        WaypointsUiState(places = places, here = here)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_DELAY_MILLIS), WaypointsUiState())

    /**
     * Saves the lines that parsed to a position. A line without a name takes
     * the typed [name] when it is the only line and the name is not blank,
     * otherwise a numbered default. [routeName] is passed on trimmed.
     */
    fun addPasted(lines: List<ParsedLine>, name: String, routeName: String?) {
        // One timestamp is shared by every waypoint in the batch.
        val now = System.currentTimeMillis()
        val waypoints = lines.mapIndexedNotNull { index, line ->
            val position = (line.result as? ParsedCoordinate.Ok)?.position
                ?: return@mapIndexedNotNull null
            // The typed name applies only when the whole list has one line, failed lines included.
            // Default numbers use the index in the full list, so if the second line fails to
            // parse, the third still becomes number 3.
            val lineName = line.name
                ?: name.trim().takeIf { it.isNotEmpty() && lines.size == 1 }
                ?: app.getString(R.string.waypoint_default_name, index + 1)
            Waypoint(
                name = lineName,
                latitude = position.latitude,
                longitude = position.longitude,
                source = WaypointSource.PASTED,
                originalText = line.text,
                createdAtMillis = now,
            )
        }
        // A null route name stays null. Otherwise surrounding whitespace is dropped.
        viewModelScope.launch { app.waypoints.add(waypoints, routeName?.trim()) }
    }

    /**
     * Saves the live fix itself as a waypoint. [name] carries whatever the
     * user typed: blank or whitespace falls back to a default built from the
     * capture time.
     */
    fun addPosition(name: String, position: LatLon) {
        val now = System.currentTimeMillis()
        val resolved = name.trim().ifEmpty {
            app.getString(R.string.position_default_name, Display.time(now, ZoneId.systemDefault()))
        }
        val waypoint = Waypoint(
            name = resolved,
            latitude = position.latitude,
            longitude = position.longitude,
            source = WaypointSource.POSITION,
            createdAtMillis = now,
        )
        viewModelScope.launch { app.waypoints.add(listOf(waypoint)) }
    }

    fun delete(waypoint: Waypoint) {
        // Ids are forgotten synchronously, before the store deletion starts in its coroutine.
        app.navigator.forget(listOf(waypoint.id))
        viewModelScope.launch { app.waypoints.delete(waypoint) }
    }

    /**
     * Writes [places] as GPX into the cache "exports" folder and returns the file.
     */
    suspend fun exportFile(places: SavedPlaces): File = withContext(Dispatchers.IO) {
        // Each export overwrites the same file name in this folder.
        val directory = File(app.cacheDir, "exports").apply { mkdirs() }
        File(directory, "gnss_waypoints.gpx").apply {
            writeText(TrackExport.waypointsGpx(places.routes, places.single))
        }
    }

    fun deleteRoute(route: Route) {
        // Every stop id of the route is forgotten, not only the route id.
        app.navigator.forget(route.stops.map { it.id })
        viewModelScope.launch { app.waypoints.deleteRoute(route.id) }
    }

    fun move(route: Route, waypoint: Waypoint, offset: Int) {
        // The navigator forgets every stop of the route before the reorder.
        app.navigator.forget(route.stops.map { it.id })
        viewModelScope.launch { app.waypoints.moveStop(waypoint, offset) }
    }

    /** Starts an empty route draft unless one is already in progress. */
    fun planRoute() {
        // An existing draft, even an empty one, is kept. Only null becomes an empty list.
        app.navigator.draft.update { it ?: emptyList() }
    }

    /** Guides to a single waypoint. */
    fun goTo(waypoint: Waypoint) {
        app.navigator.guidance.value = Guidance(listOf(waypoint))
    }

    /** Ends the guidance, whether to a waypoint or along a route. */
    fun stopFollowing() {
        app.navigator.guidance.value = null
    }

    /** Guides along the route's stops in order, if it has any. */
    fun follow(route: Route) {
        // An empty route leaves the current guidance untouched.
        if (route.stops.isNotEmpty()) {
            app.navigator.guidance.value = Guidance(
                stops = route.stops,
                routeName = route.name,
            )
        }
    }
}
