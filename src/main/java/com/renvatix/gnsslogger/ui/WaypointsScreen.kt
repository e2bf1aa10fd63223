/*
 * Shows the saved routes, each with its stops in order, and the waypoints outside any route, all
 * read from the view model's state, along with the dialogs opened from this screen. Each dialog is
 * driven by one remembered value: a Boolean flag for paste, save position and formats, and a
 * nullable Waypoint or Route for the details and delete dialogs, where null means closed. Actions
 * set that value, and each close, save or cancel path clears it. Button and list callbacks are
 * small action objects that capture the view model and these state holders, so they read current
 * values when they run.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.domain.Coordinates
import com.renvatix.gnsslogger.domain.Display
import com.renvatix.gnsslogger.domain.LatLon
import com.renvatix.gnsslogger.domain.ParsedCoordinate
import com.renvatix.gnsslogger.domain.Route
import com.renvatix.gnsslogger.domain.Waypoint
import java.time.ZoneId

/** Each accepted coordinate format with its example and note. */
private val coordinateFormats = listOf(
    Triple(R.string.format_decimal, R.string.format_decimal_example, R.string.format_decimal_note),
    Triple(R.string.format_letters, R.string.format_letters_example, R.string.format_letters_note),
    Triple(R.string.format_labels, R.string.format_labels_example, R.string.format_labels_note),
    Triple(R.string.format_dm, R.string.format_dm_example, R.string.format_dm_note),
    Triple(R.string.format_dms, R.string.format_dms_example, R.string.format_dms_note),
    Triple(R.string.format_named, R.string.format_named_example, R.string.format_named_note),
    Triple(R.string.format_geo, R.string.format_geo_example, R.string.format_geo_note),
    Triple(R.string.format_link, R.string.format_link_example, R.string.format_link_note),
    Triple(R.string.format_geojson, R.string.format_geojson_example, R.string.format_geojson_note),
)

/** The saved places and routes, with paste, save position, export and route planning. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WaypointsScreen(viewModel: WaypointsViewModel, onBack: () -> Unit) {
    // Collection follows the lifecycle and pauses while the screen is below STARTED; the State is
    // passed on whole so that callers read its current value.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Resolved here because stringResource only works during composition, while the export action
    // runs later from a click.
    val exportTitle = stringResource(R.string.action_export_waypoints)
    // Whether the formats dialog is open; ToggleFormatsAction flips it.
    val showFormats = remember { mutableStateOf(false) }
    val pasting = remember { mutableStateOf(false) }
    val savingPosition = remember { mutableStateOf(false) }
    // The route waiting for delete confirmation; null means no confirmation dialog is shown.
    val deleting = remember { mutableStateOf<Route?>(null) }
    // The waypoint whose details dialog is open; null means none is.
    val shown = remember { mutableStateOf<Waypoint?>(null) }
    // Rebuilt on every recomposition; it holds the state holders rather than their values, so a
    // click sees the latest state.
    val topBarActions = WaypointsTopBarActions(showFormats, state, scope, context, viewModel, exportTitle)

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.waypoints_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    // The back arrow only calls onBack; no dialog state is cleared here.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                }
            },
            actions = { topBarActions(this) },
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Builds the content object and invokes it straight away, inside this Column's
            // composition.
            WaypointsScreenColumnContent(pasting, savingPosition, state, viewModel, onBack)()
            // The plan route action gets onBack as well as the view model, the same pair the route
            // follow action is given.
            OutlinedButton(
                onClick = WaypointsPlanRouteAction(viewModel, onBack),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            ) { Text(stringResource(R.string.action_plan_route)) }
            // null means the places have not loaded yet, which is distinct from an empty list.
            val places = state.value.places
            when {
                places == null -> Message(stringResource(R.string.waypoints_loading))
                // The empty message appears only when there are neither waypoints nor routes.
                places.all.isEmpty() && places.routes.isEmpty() -> Message(stringResource(R.string.waypoints_empty))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Each route emits a header item, one row per stop and a divider. The header
                    // key is a String and stop keys are waypoint ids, so they cannot collide with
                    // each other, but waypoint ids must be distinct across routes and single
                    // places, because one LazyColumn holds them all.
                    places.routes.forEach { route ->
                        item(key = "route-${route.id}") { RouteItemContent(route, viewModel, onBack, deleting)(this) }
                        // The index numbers each stop and decides which move arrows are enabled.
                        itemsIndexed(route.stops, key = WaypointIdKey) { index, stop ->
                            StopRow(index, stop, route.stops.size, ShowWaypointAction(stop, shown), MoveWaypointAction(viewModel, route, stop))
                        }
                        // Dividers have no key, so Compose uses their position.
                        item { HorizontalDivider() }
                    }
                    // The heading appears only when at least one waypoint lies outside a route.
                    if (places.single.isNotEmpty()) {
                        item {
                            Text(
                                stringResource(R.string.waypoints_single),
                                Modifier.padding(16.dp),
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                    // Supporting text is the distance from the live position, falling back to the
                    // formatted coordinates when fromHereText returns null.
                    items(places.single, key = { it.id }) { waypoint ->
                        ListItem(
                            modifier = Modifier.clickable(onClick = ShowWaypointAction(waypoint, shown)),
                            headlineContent = { Text(waypoint.name) },
                            supportingContent = {
                                Text(
                                    fromHereText(context.resources, state.value.here, waypoint.latLon)
                                        ?: Display.position(waypoint.latitude, waypoint.longitude),
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    // The dialog stays open while shown holds a waypoint. Go to and delete clear it before acting,
    // and go to also leaves the screen through onBack.
    shown.value?.let { waypoint ->
        WaypointDialog(
            waypoint, state.value.here,
            // A waypoint outside a route.
            canDelete = waypoint.routeId == null,
            onGoTo = {
                shown.value = null
                viewModel.goTo(waypoint)
                onBack()
            },
            onDelete = {
                shown.value = null
                viewModel.delete(waypoint)
            },
            onClose = { shown.value = null },
        )
    }
    // Confirm deletes and cancel only clears deleting; dismissing outside the dialog behaves like
    // cancel.
    deleting.value?.let { route ->
        AlertDialog(
            onDismissRequest = WaypointsCancelDeleteAction(deleting),
            title = { Text(stringResource(R.string.delete_route_title)) },
            text = { Text(stringResource(R.string.delete_route_body, route.name)) },
            confirmButton = {
                TextButton(onClick = WaypointsDeleteRouteAction(viewModel, route, deleting)) {
                    Text(stringResource(R.string.action_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = WaypointsCancelDeleteAction(deleting)) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
    // Each dialog is composed only while its flag is set, so its remembered fields start empty
    // every time it opens.
    if (pasting.value) PasteDialog(viewModel, pasting)
    // here is passed as it stands at this composition; SavePositionDialog disables saving while it
    // is null.
    if (savingPosition.value) SavePositionDialog(viewModel, state.value.here, savingPosition)
    // All the formats dialog's close paths call this toggle, which turns showFormats off because
    // the dialog is only shown while it is on.
    if (showFormats.value) FormatsDialog(ToggleFormatsAction(showFormats))
}

/** A route's name, its stops and length, and its follow and delete actions. */
@Composable
internal fun RouteHeader(route: Route, onFollow: () -> Unit, onDelete: () -> Unit) {
    // The stop count is passed twice: once to pick the plural form and once as a format argument,
    // followed by the formatted length.
    ListItem(
        headlineContent = { Text(route.name, fontWeight = FontWeight.Bold) },
        supportingContent = {
            Text(
                pluralStringResource(
                    R.plurals.route_summary, route.stops.size, route.stops.size, Display.distance(route.lengthMeters),
                ),
            )
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Following is disabled for a route with no stops.
                TextButton(onClick = onFollow, enabled = route.stops.isNotEmpty()) {
                    Text(stringResource(R.string.action_follow))
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.action_delete_route))
                }
            }
        },
    )
}

/**
 * A stop row: its number, its name and up and down arrows; tapping the row shows the stop.
 */
@Composable
private fun StopRow(index: Int, stop: Waypoint, count: Int, onShow: () -> Unit, onMove: (Int) -> Unit) {
    // The click modifier comes before the padding, so the indented start area is clickable too.
    ListItem(
        modifier = Modifier.clickable(onClick = onShow).padding(start = 16.dp),
        headlineContent = { Text(stringResource(R.string.stop_name, index + 1, stop.name)) },
        trailingContent = {
            Row {
                // onMove gets -1 to move up or +1 to move down. With three stops, index 0 can only
                // move down and index 2 can only move up.
                IconButton(onClick = { onMove(-1) }, enabled = index > 0) {
                    Icon(Icons.Filled.KeyboardArrowUp, contentDescription = stringResource(R.string.action_move_up))
                }
                IconButton(onClick = { onMove(1) }, enabled = index < count - 1) {
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = stringResource(R.string.action_move_down))
                }
            }
        },
    )
}

/** A waypoint's details, with go to, delete (when [canDelete]) and close. */
@Composable
internal fun WaypointDialog(
    waypoint: Waypoint,
    here: LatLon?,
    canDelete: Boolean,
    onGoTo: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    // Resources and the system time zone are handed to waypointDetails, which builds the label and
    // value rows.
    val resources = LocalContext.current.resources
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(waypoint.name) },
        text = { DetailRows(waypointDetails(resources, waypoint, here, ZoneId.systemDefault())) },
        confirmButton = { TextButton(onClick = onGoTo) { Text(stringResource(R.string.action_go_to)) } },
        dismissButton = {
            Row {
                // The delete button is only shown when the caller allows it; for route stops it is
                // absent.
                if (canDelete) TextButton(onClick = onDelete) { Text(stringResource(R.string.action_delete)) }
                TextButton(onClick = onClose) { Text(stringResource(R.string.action_close)) }
            }
        },
    )
}

/** Labelled rows, label on the left and value on the right. */
@Composable
internal fun DetailRows(rows: List<Pair<String, String>>) {
    // Widths split 1 to 1.5, so the label takes 40% of each row and the value 60%.
    Column {
        rows.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Text(value, Modifier.weight(1.5f), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Typed or pasted positions, read line by line as they are typed, saved as waypoints or a route. */
@Composable
private fun PasteDialog(viewModel: WaypointsViewModel, pasting: MutableState<Boolean>) {
    // Save is enabled only when at least one line parsed and, when saving as a route, the route
    // name is not blank. The route name is passed only while the box is ticked and null otherwise;
    // lines that failed are passed along as well.
    val resources = LocalContext.current.resources
    var text by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var asRoute by remember { mutableStateOf(false) }
    var routeName by remember { mutableStateOf("") }
    // The text is parsed again only when it changes, not on every recomposition.
    val lines = remember(text) { Coordinates.parseLines(text) }
    AlertDialog(
        onDismissRequest = { pasting.value = false },
        title = { Text(stringResource(R.string.paste_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text(stringResource(R.string.paste_field)) },
                    placeholder = { Text(stringResource(R.string.paste_hint)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Lines are shown in input order, failures in the error colour, so the user sees
                // how each line was read.
                lines.forEach { line ->
                    val result = line.result
                    // A named line is prefixed with its name and a colon, for example "Home: "
                    // before the result.
                    Text(
                        line.name?.let { "$it: " }.orEmpty() + when (result) {
                            is ParsedCoordinate.Ok -> stringResource(
                                R.string.paste_read_as,
                                coordinateFormatText(resources, result.format),
                                Display.position(result.position.latitude, result.position.longitude),
                            )
                            is ParsedCoordinate.Failed -> coordinateProblemText(resources, result.problem)
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = if (result is ParsedCoordinate.Ok) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                    )
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.paste_name)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The whole row is clickable, so tapping the label toggles the box too.
                Row(Modifier.clickable { asRoute = !asRoute }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = asRoute, onCheckedChange = { asRoute = it })
                    Text(stringResource(R.string.paste_as_route))
                }
                // Unticking hides the field but keeps what was typed in it; save ignores it while
                // unticked.
                if (asRoute) {
                    OutlinedTextField(
                        value = routeName,
                        onValueChange = { routeName = it },
                        label = { Text(stringResource(R.string.paste_route_name)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    viewModel.addPasted(lines, name, if (asRoute) routeName else null)
                    pasting.value = false
                },
                enabled = lines.any { it.result is ParsedCoordinate.Ok } && (!asRoute || routeName.isNotBlank()),
            ) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = {
            TextButton(onClick = { pasting.value = false }) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/** Saves the live position under a name; a blank name takes the default. */
@Composable
private fun SavePositionDialog(viewModel: WaypointsViewModel, here: LatLon?, savingPosition: MutableState<Boolean>) {
    // The name starts empty each time the dialog opens, because the dialog leaves composition when
    // closed.
    var name by remember { mutableStateOf("") }
    // Saving is disabled while there is no live position, and the null check in the click handler
    // guards the same case.
    AlertDialog(
        onDismissRequest = { savingPosition.value = false },
        title = { Text(stringResource(R.string.paste_position_title)) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.paste_position_name)) },
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    here?.let { viewModel.addPosition(name, it) }
                    savingPosition.value = false
                },
                enabled = here != null,
            ) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = {
            TextButton(onClick = { savingPosition.value = false }) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/** The coordinate formats the paste accepts, and what it does not. */
@Composable
private fun FormatsDialog(onClose: () -> Unit) {
    // Read-only reference table: a bold header row, then one row per coordinateFormats entry, each
    // with its example over its note, followed by notes on datum and rejected input.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.formats_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Header weights match the rows below, so the columns line up.
                Row {
                    Text(stringResource(R.string.formats_column_format), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.formats_column_example), Modifier.weight(1.5f), fontWeight = FontWeight.Bold)
                }
                // Dividers come before each row, so the header is separated from the first row.
                coordinateFormats.forEach { (format, example, note) ->
                    HorizontalDivider(Modifier.padding(vertical = 4.dp))
                    Row {
                        Text(stringResource(format), Modifier.weight(1f))
                        Column(Modifier.weight(1.5f)) {
                            Text(stringResource(example))
                            Text(stringResource(note), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Closes the table before the two closing notes.
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                Text(stringResource(R.string.formats_datum), style = MaterialTheme.typography.bodySmall)
                Text(stringResource(R.string.formats_not_accepted), style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_close)) } },
    )
}
