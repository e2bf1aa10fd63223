/*
 * Builds the main screen from MainViewModel's uiState: notices for permission, location and
 * battery, the osmdroid map, and a scrolling panel with guidance, route planning, the fix readout
 * and recording controls. Clicks go to the view model, mostly through small action objects. Which
 * dialog is open is held in local MutableStates, pin, selected, discardingRoute and savingRoute,
 * that the map and buttons set and the dialogs at the end of MainScreen read and clear. The map
 * view lives across recompositions, and drawTrack and drawPlan rebuild their overlays only when
 * what they draw has changed.
 */
package com.renvatix.gnsslogger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.domain.Display
import com.renvatix.gnsslogger.domain.LatLon
import com.renvatix.gnsslogger.domain.Track
import com.renvatix.gnsslogger.domain.Waypoint
import java.time.ZoneId
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * ARGB colour of the numbered dot for the stop being headed for; the other stops use TRACK_COLOR.
 */
private const val TARGET_COLOR = 0xFFB3261E.toInt()
/**
 * ARGB colour of the draft route's line and its numbered dots.
 */
private const val DRAFT_COLOR = 0xFF5F6368.toInt()

/** True on Android 13 and later while the app may not post notifications. */
fun needsNotificationPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED

/**
 * The map with the live position, the fix readout and the recording controls, with pins,
 * guidance and route planning on the map.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onNavigateToSettings: () -> Unit,
    onNavigateToSessions: () -> Unit,
    onNavigateToWaypoints: () -> Unit,
) {
    // Collected only while the screen is at least started, and stopped otherwise.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // Runs the snackbar outside the LaunchedEffect below, which is cancelled and restarted as soon
    // as the message is cleared.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Set when the location request is refused; the notice then offers the app's settings instead
    // of asking again.
    val permissionRefused = remember(PermissionRefusedStateInitializer)
    val discardingRoute = remember(DiscardingRouteStateInitializer)
    val savingRoute = remember(SavingRouteStateInitializer)
    // Toggled by the details button in Readout.
    val readoutExpanded = remember(ReadoutExpandedState)
    // A long-pressed position awaiting a name; while it is set the pin dialog shows.
    val pin = remember { mutableStateOf<LatLon?>(null) }
    // The tapped waypoint or stop; while it is set the waypoint dialog shows.
    val selected = remember { mutableStateOf<Waypoint?>(null) }

    // Either answer is passed on through onPermissionChanged so that uiState reflects it.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionRefused.value = !granted
        viewModel.onPermissionChanged()
    }
    // Recording goes ahead whatever the answer; without the permission only the notification is hidden.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.startRecording()
    }
    // The permission and the battery exemption may have been changed in the system's settings.
    LifecycleResumeEffect(Unit) {
        // Runs on every resume; there is nothing to undo on pause, hence the empty result.
        viewModel.onPermissionChanged()
        OnPauseOrDisposeResult()
    }
    // Cleared as soon as it is taken, so it shows once; the snackbar outlives the change of state.
    LaunchedEffect(uiState.message) {
        uiState.message?.let { message ->
            viewModel.messageShown()
            scope.launch { snackbar.showSnackbar(message) }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = onNavigateToSessions) {
                        Icon(Icons.AutoMirrored.Filled.List, contentDescription = stringResource(R.string.action_recordings))
                    }
                    IconButton(onClick = onNavigateToWaypoints) {
                        Icon(Icons.Filled.Place, contentDescription = stringResource(R.string.action_waypoints))
                    }
                    IconButton(onClick = onNavigateToSettings) {
                        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.action_settings))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The location-off notice shows only once the permission is held; the battery notice
            // is independent of both.
            if (!uiState.permissionGranted) {
                Notice(
                    stringResource(if (permissionRefused.value) R.string.permission_refused else R.string.permission_body),
                    title = stringResource(R.string.permission_title),
                ) {
                    if (permissionRefused.value) {
                        Button(onClick = OpenAppSettingsAction(context)) { Text(stringResource(R.string.action_open_settings)) }
                    } else {
                        Button(onClick = RequestLocationPermissionAction(locationPermission)) {
                            Text(stringResource(R.string.action_allow_location))
                        }
                    }
                }
            } else if (!uiState.gpsEnabled) {
                // With location off, the notice links to the system's location settings.
                Notice(stringResource(R.string.status_location_off)) {
                    Button(onClick = OpenLocationSettingsAction(context)) { Text(stringResource(R.string.action_turn_on)) }
                }
            }
            if (uiState.showBatteryNotice) {
                Notice(stringResource(R.string.battery_notice)) {
                    OutlinedButton(onClick = OpenBatterySettingsAction(context)) {
                        Text(stringResource(R.string.action_battery_settings))
                    }
                    TextButton(onClick = DismissBatteryNoticeAction(viewModel)) { Text(stringResource(R.string.action_dismiss)) }
                }
            }
            // The map view draws past its bounds unless clipped.
            Box(Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
                MainMap(uiState, viewModel, pin, selected)
            }
            // The panel below the map scrolls once it would leave the map too little room.
            Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                // Shown only while guidance is active.
                uiState.guidance?.let { guidance -> GuidanceCard(guidance, viewModel) }
                // A non-null draft means a route is being planned, even with no stops yet.
                uiState.draft?.let { draft ->
                    Notice(stringResource(R.string.planning_hint), title = stringResource(R.string.planning_title)) {
                        // Undo and Save stay disabled until the draft has a stop.
                        TextButton(onClick = UndoDraftStopAction(viewModel), enabled = draft.isNotEmpty()) {
                            Text(stringResource(R.string.action_undo))
                        }
                        // Given the draft and the discardingRoute flag, which shows the
                        // confirmation dialog further down.
                        TextButton(onClick = DiscardOrConfirmAction(draft, viewModel, discardingRoute)) {
                            Text(stringResource(R.string.action_discard_route))
                        }
                        // Sets savingRoute, which opens the naming dialog.
                        Button(onClick = SaveRouteAction(savingRoute), enabled = draft.isNotEmpty()) {
                            Text(stringResource(R.string.action_save))
                        }
                    }
                }
                Readout(uiState, readoutExpanded)
                // Recording controls appear only with the location permission.
                if (uiState.permissionGranted) {
                    // Start gets the notification-permission launcher, whose callback above starts
                    // the recording.
                    RecordingControls(
                        uiState.recording,
                        StartRecordingAction(haptics, context, notificationPermission, viewModel),
                        StopRecordingAction(haptics, viewModel),
                        viewModel,
                    )
                }
            }
        }
    }

    // Saving drops the pin at the long-pressed position and clears pin, which also closes the
    // dialog.
    pin.value?.let { position ->
        PinDialog(pin) { name, goTo ->
            viewModel.dropPin(name, position, goTo)
            pin.value = null
        }
    }
    selected.value?.let { waypoint ->
        // A route's stops offer no Delete; a route followed straight from planning holds copies without a routeId.
        val routeStops = uiState.guidance?.guidance?.takeIf { it.routeName != null }?.stops.orEmpty()
        // The dialog gets the current position, or null without a fix; Delete is offered only for
        // a loose waypoint that is not a stop of the followed route, and each action clears
        // selected, which closes the dialog.
        WaypointDialog(
            waypoint, uiState.fix?.let { LatLon(it.latitude, it.longitude) },
            canDelete = waypoint.routeId == null && waypoint !in routeStops,
            onGoTo = {
                viewModel.goTo(waypoint)
                selected.value = null
            },
            onDelete = {
                viewModel.deleteWaypoint(waypoint)
                selected.value = null
            },
            onClose = { selected.value = null },
        )
    }
    if (discardingRoute.value) {
        // The plural count is the draft's stop count, 0 when there is no draft.
        val stops = uiState.draft.orEmpty().size
        AlertDialog(
            onDismissRequest = CancelDiscardAction(discardingRoute),
            title = { Text(stringResource(R.string.discard_route_title)) },
            text = { Text(pluralStringResource(R.plurals.discard_route_body, stops, stops)) },
            confirmButton = {
                TextButton(onClick = DiscardRouteAction(viewModel, discardingRoute)) { Text(stringResource(R.string.action_discard)) }
            },
            dismissButton = {
                TextButton(onClick = CancelDiscardAction(discardingRoute)) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
    if (savingRoute.value) {
        // saveDraft gets the name and whether to follow the route; either way the dialog closes.
        SaveRouteDialog(
            onSave = { name, follow ->
                viewModel.saveDraft(name, follow)
                savingRoute.value = false
            },
            onDismiss = { savingRoute.value = false },
        )
    }
}

/** A message with a title and actions, above the map. */
@Composable
private fun Notice(text: String, title: String? = null, actions: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(8.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            title?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            Text(text, style = MaterialTheme.typography.bodyMedium)
            // The caller's actions share one row, spaced 8 dp apart.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { actions() }
        }
    }
}

/**
 * The map: the position, the live track, the saved waypoints, the guidance's stops and the draft
 * route. A long press drops a pin, or adds a stop while a route is being planned.
 */
@Composable
private fun MainMap(
    uiState: MainUiState,
    viewModel: MainViewModel,
    pin: MutableState<LatLon?>,
    selected: MutableState<Waypoint?>,
) {
    val context = LocalContext.current
    val mapView = rememberMapView()
    val placement = remember { MapPlacement() }
    val track = remember { TrackOverlays() }
    val plan = remember { PlanOverlays() }
    // The long-press receiver is built once in factory, so it holds this State and reads its
    // current value; the action is rebuilt on each composition with the latest draft, which
    // decides between adding a stop and dropping a pin.
    val onLongPress = rememberUpdatedState<(LatLon) -> Unit>(AddDraftOrPinAction(uiState.draft, viewModel, pin))
    // Built once; it only writes selected, which is remembered too.
    val onSelect = remember { SelectWaypointAction(selected) }
    // Read here because stringResource can only be called while composing, not inside remember's
    // block.
    val currentTitle = stringResource(R.string.map_marker_current)
    // The current-position marker belongs to this map view, so it is created once per view,
    // anchored at its centre.
    val position = remember(mapView) {
        Marker(mapView).apply {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_location_on)
            title = currentTitle
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        }
    }
    // The first fix centres the map on it, after MapPlacement zooms in that once.
    val hasFix = uiState.fix != null
    // Keyed on whether there is a fix, not on the fix itself: it runs when the first fix comes, or
    // when one returns after none, and does not follow later fixes. Fixes A, B, C in a row centre
    // only on A.
    LaunchedEffect(hasFix) {
        uiState.fix?.let {
            placement.zoomInOnce(mapView)
            mapView.controller.setCenter(GeoPoint(it.latitude, it.longitude))
        }
    }
    // The factory runs once per view and sets the starting zoom; update runs again whenever the
    // state it reads changes.
    AndroidView(
        factory = {
            mapView.apply {
                // Put at index 0, beneath the overlays added later.
                overlays.add(0, MapEventsOverlay(PositionMapLongPressReceiver(onLongPress)))
                controller.setZoom(4.0)
                // A last known position replaces the wide starting zoom with a closer view centred
                // there.
                uiState.lastKnownPosition?.let { (latitude, longitude) ->
                    controller.setZoom(15.0)
                    controller.setCenter(GeoPoint(latitude, longitude))
                }
                placement.anywhere = true
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { map ->
            drawTrack(map, track, uiState)
            drawPlan(map, plan, uiState, onSelect)
            val fix = uiState.fix
            if (fix != null) {
                position.position = GeoPoint(fix.latitude, fix.longitude)
                // Added once, at the first fix, then only moved; if the fix is later lost the
                // marker stays at its last position.
                if (position !in map.overlays) map.overlays.add(position)
            }
            map.invalidate()
        },
    )
    Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.BottomEnd) {
        // Recentres on the live fix, else on the last known position; with neither the button does
        // nothing.
        SmallFloatingActionButton(onClick = {
            val here = uiState.fix?.let { GeoPoint(it.latitude, it.longitude) }
                ?: uiState.lastKnownPosition?.let { GeoPoint(it.first, it.second) }
            if (here != null) {
                mapView.controller.animateTo(here)
                placement.zoomInOnce(mapView)
            }
        }) {
            Icon(Icons.Filled.MyLocation, contentDescription = stringResource(R.string.map_recenter))
        }
    }
}

/** The live track, one line per segment, redrawn when its points or its pause change. */
private fun drawTrack(map: MapView, track: TrackOverlays, uiState: MainUiState) {
    // The key is the point count and the pause flag: 120 points while recording gives (120,
    // false); a new fix makes (121, false) and pausing makes (120, true), each redrawing every
    // line.
    val key = uiState.track.size to (uiState.recording?.paused == true)
    if (track.drawn == key) return
    // The old lines leave the map before the list is cleared, or they would stay drawn.
    map.overlays.removeAll(track.lines)
    track.lines.clear()
    // One polyline per segment from Track.segments.
    Track.segments(uiState.track).forEach { segment -> track.lines += trackLine(map, segment, TRACK_COLOR) }
    // Appended at the end, so whichever group was rebuilt last draws above the others.
    map.overlays.addAll(track.lines)
    track.drawn = key
}

/** The saved waypoints, the guidance's numbered stops and the draft route. */
private fun drawPlan(map: MapView, plan: PlanOverlays, uiState: MainUiState, onSelect: (Waypoint) -> Unit) {
    val guidance = uiState.guidance?.guidance
    // Compared with equals, so any change to the waypoints, the guidance or the draft rebuilds all
    // plan overlays.
    val shown = Triple(uiState.waypoints, guidance, uiState.draft)
    if (plan.shown == shown) return
    map.overlays.removeAll(plan.overlays)
    plan.overlays.clear()
    val density = map.resources.displayMetrics.density
    fun dot(number: Int, color: Int, at: LatLon, title: String) = Marker(map).apply {
        position = GeoPoint(at.latitude, at.longitude)
        icon = NumberedDot(number, color, density)
        this.title = title
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
    }
    // A saved waypoint that is also a guidance stop, matched by id, is drawn once as a numbered
    // stop instead of a plain marker.
    val stopIds = guidance?.stops.orEmpty().map { it.id }.toSet()
    uiState.waypoints.filter { it.id !in stopIds }.forEach { waypoint ->
        plan.overlays += Marker(map).apply {
            position = GeoPoint(waypoint.latitude, waypoint.longitude)
            title = waypoint.name
            // Replaces the marker's default tap handling; returning true marks the tap as handled.
            setOnMarkerClickListener { _, _ ->
                onSelect(waypoint)
                true
            }
        }
    }
    // Stops are numbered from 1, so index 0 is labelled 1; the stop being headed for takes
    // TARGET_COLOR.
    guidance?.stops?.forEachIndexed { index, stop ->
        val color = if (index == guidance.index) TARGET_COLOR else TRACK_COLOR
        // The stop's title joins its number and name through the map_marker_stop string.
        plan.overlays += dot(index + 1, color, stop.latLon, map.context.getString(R.string.map_marker_stop, index + 1, stop.name)).apply {
            setOnMarkerClickListener { _, _ ->
                onSelect(stop)
                true
            }
        }
    }
    // The draft is a line through its stops plus numbered dots titled with the number alone.
    uiState.draft?.let { draft ->
        plan.overlays += Polyline(map).apply {
            setPoints(draft.map { GeoPoint(it.latitude, it.longitude) })
            outlinePaint.color = DRAFT_COLOR
        }
        draft.forEachIndexed { index, stop -> plan.overlays += dot(index + 1, DRAFT_COLOR, stop, "${index + 1}") }
    }
    map.overlays.addAll(plan.overlays)
    plan.shown = shown
}

/** The target, distance and bearing, what remains of the route, and the stop controls. */
@Composable
private fun GuidanceCard(guidance: GuidanceUi, viewModel: MainViewModel) {
    val resources = LocalContext.current.resources
    // The remaining line is added only when remainingMeters is known.
    val remaining = guidance.remainingMeters
    Notice(
        text = guidanceDistanceText(resources, guidance) +
            (remaining?.let { "\n" + stringResource(R.string.guidance_remaining, Display.distance(it)) } ?: ""),
        title = guidanceTitle(resources, guidance.guidance),
    ) {
        // Previous and next are offered only for a route; a single waypoint has only the stop
        // button.
        if (guidance.guidance.routeName != null) {
            // Disabled at the first stop, as next is at the last.
            TextButton(onClick = PreviousStopAction(viewModel), enabled = guidance.guidance.index > 0) {
                Text(stringResource(R.string.action_previous_stop))
            }
            TextButton(onClick = NextStopAction(viewModel), enabled = !guidance.guidance.isLastStop()) {
                Text(stringResource(R.string.action_next_stop))
            }
        }
        // Stopping guidance is always offered.
        TextButton(onClick = StopGuidanceAction(viewModel)) { Text(stringResource(R.string.action_stop_guidance)) }
    }
}

/** The fix status and position, and every figure of the fix when expanded. */
@Composable
private fun Readout(uiState: MainUiState, expanded: MutableState<Boolean>) {
    val resources = LocalContext.current.resources
    val fix = uiState.fix
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(fixStatusText(resources, uiState.fixStatus), style = MaterialTheme.typography.titleMedium)
        // Falls back to the last known position, so a position shows before the first fix.
        val position = fix?.let { it.latitude to it.longitude } ?: uiState.lastKnownPosition
        position?.let { (latitude, longitude) -> Text(Display.position(latitude, longitude)) }
        if (fix != null) {
            TextButton(onClick = { expanded.value = !expanded.value }) {
                Text(stringResource(if (expanded.value) R.string.action_fewer_details else R.string.action_more_details))
            }
            // Times in the details use the device's time zone.
            if (expanded.value) DetailRows(fixDetails(resources, fix, ZoneId.systemDefault()))
        }
    }
}

/** Start, or the recording's status with pause or resume and stop. */
@Composable
private fun RecordingControls(recording: RecordingUi?, onStart: () -> Unit, onStop: () -> Unit, viewModel: MainViewModel) {
    val resources = LocalContext.current.resources
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        if (recording == null) {
            Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.action_start_recording)) }
            // Leaves the Column after the start button; nothing below applies without a recording.
            return@Column
        }
        Text(
            stringResource(
                R.string.recording_status,
                pointCountText(resources, recording.pointCount),
                Display.duration(recording.elapsedMillis),
            ),
            style = MaterialTheme.typography.titleMedium,
        )
        // Paused and settling each add a line under the status.
        if (recording.paused) Text(stringResource(R.string.paused_status))
        if (recording.settling) Text(stringResource(R.string.settling_status))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button toggles between pause and resume.
            if (recording.paused) {
                OutlinedButton(onClick = ResumeRecordingAction(viewModel)) { Text(stringResource(R.string.action_resume)) }
            } else {
                OutlinedButton(onClick = PauseRecordingAction(viewModel)) { Text(stringResource(R.string.action_pause)) }
            }
            // Stop is offered whether paused or not.
            Button(onClick = onStop) { Text(stringResource(R.string.action_stop_recording)) }
        }
    }
}

/** Names a pin dropped by a long press; a blank name takes the default. */
@Composable
private fun PinDialog(pin: MutableState<LatLon?>, onSave: (String, Boolean) -> Unit) {
    // Remembered inside the dialog, so each time it opens for a new pin the name starts empty.
    val name = remember { mutableStateOf("") }
    // Shown as the placeholder, and used when the typed name is blank.
    val defaultName = stringResource(R.string.pin_default_name)
    // Dismissing or cancelling clears pin, which closes the dialog without saving.
    AlertDialog(
        onDismissRequest = { pin.value = null },
        title = { Text(stringResource(R.string.pin_title)) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = DropPinNameChangeAction(name),
                placeholder = { Text(defaultName) },
            )
        },
        confirmButton = {
            Row {
                // Save and Save-and-go differ only in the flag they pass.
                TextButton(onClick = DropPinSaveAction(onSave, name, defaultName)) { Text(stringResource(R.string.action_save)) }
                TextButton(onClick = DropPinSaveAndGoAction(onSave, name, defaultName)) {
                    Text(stringResource(R.string.action_save_and_go))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { pin.value = null }) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/** Names the draft route, then saves it, or saves it and follows it. */
@Composable
private fun SaveRouteDialog(onSave: (String, Boolean) -> Unit, onDismiss: () -> Unit) {
    val name = remember(SaveRouteDialogNameState)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.save_route_title)) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = SaveRouteDialogNameSetter(name),
                label = { Text(stringResource(R.string.paste_route_name)) },
            )
        },
        confirmButton = {
            Row {
                // Both saves stay disabled while the name is blank, so unlike a pin a route gets
                // no default name.
                TextButton(onClick = SaveRouteDialogSave(onSave, name), enabled = name.value.isNotBlank()) {
                    Text(stringResource(R.string.action_save))
                }
                TextButton(onClick = SaveRouteDialogSaveAndFollow(onSave, name), enabled = name.value.isNotBlank()) {
                    Text(stringResource(R.string.action_save_and_follow))
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
