/*
 * Shows one recorded session in three parts: a loading or empty message, a tabbed view (summary,
 * charts, points table), and dialogs for export and for the details of a single point. Screen
 * state comes from the view model's state flow, which is null until the session has loaded. Export
 * runs in two steps. The Export button opens a dialog. Share hands the chosen format straight to
 * the view model. Save stores the format in `saving`, then opens the system's create-document
 * picker, and the picker's result callback reads that format back to write the file.
 */
package com.renvatix.gnsslogger.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.domain.BatteryAdvice
import com.renvatix.gnsslogger.domain.Display
import com.renvatix.gnsslogger.domain.ExportFormat
import com.renvatix.gnsslogger.domain.Fix
import com.renvatix.gnsslogger.domain.Track
import com.renvatix.gnsslogger.domain.TrackStatistics
import java.time.ZoneId
import kotlinx.coroutines.launch

/** Column headings of the points table. */
private val columnTitles = listOf(
    R.string.column_time,
    R.string.column_latitude,
    R.string.column_longitude,
    R.string.column_altitude,
    R.string.column_accuracy,
    R.string.column_speed,
    R.string.column_bearing,
)

/** How wide each column is, relative to the others. */
private val columnWeights = listOf(2.2f, 2.6f, 2.5f, 1.4f, 1.1f, 1.3f, 2f)

/**
 * Fixed height of the map at the top of the summary; the scrolling text below fills the rest.
 */
private val trackMapHeight = 270.dp

/**
 * The selected tab is an index into this list, but the content is chosen by resource id, so
 * reordering the list moves a tab without changing what it shows.
 */
private val tabs = listOf(R.string.tab_summary, R.string.tab_charts, R.string.tab_points)

/** Each export format with its name and a note on what it suits. */
private val exportFormats = listOf(
    Triple(ExportFormat.GPX, R.string.export_gpx, R.string.export_gpx_note),
    Triple(ExportFormat.GEOJSON, R.string.export_geojson, R.string.export_geojson_note),
    Triple(ExportFormat.KML, R.string.export_kml, R.string.export_kml_note),
    Triple(ExportFormat.CSV, R.string.export_csv, R.string.export_csv_note),
)

/**
 * Entry screen for one session: it wires view-model state into the scaffold, tabs and dialogs, and
 * runs exports in the remembered coroutine scope.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionDetailScreen(viewModel: SessionDetailViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Taken once and kept while the screen lives, so every time shown here uses the same zone.
    val zone = remember { ZoneId.systemDefault() }
    // Holds the number and fix of the point whose details are open; null means no dialog.
    var shown by remember { mutableStateOf<Pair<Int, Fix>?>(null) }
    // Saveable, so the chosen tab survives a configuration change.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // A local copy is needed because `state` is a delegated property, and Kotlin cannot smart-cast
    // those after a null check.
    val detail = state
    // Resolved during composition because the share callback runs outside it, where
    // `stringResource` cannot be called.
    val exportTitle = stringResource(R.string.export_title)
    // Saveable like `saving`, so an open dialog or a pending save survives recreation while the
    // picker activity is in front.
    var exporting by rememberSaveable { mutableStateOf(false) }
    // The format waiting for the user to pick where to save it.
    var saving by rememberSaveable { mutableStateOf<ExportFormat?>(null) }
    // The picker's MIME type is left open; `viewModel.exportName` supplies the suggested file
    // name, and a cancelled picker returns a null uri.
    val saveLocation = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val format = saving
        // Read when the result arrives, not when the picker opened, so it reflects whatever
        // session is loaded then.
        val startedAt = detail?.session?.startedAt
        // All three values must be present; a cancelled picker or a lost format simply writes
        // nothing.
        if (uri != null && format != null && startedAt != null) {
            scope.launch { viewModel.exportTo(uri, startedAt, format) }
        }
        // Cleared on every result, cancelled or not, so a later picker result cannot reuse an old
        // format.
        saving = null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.let { Display.time(it.session.startedAt, zone) } ?: "") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        bottomBar = {
            if (detail != null && detail.fixes.isNotEmpty()) {
                Surface(shadowElevation = 8.dp) {
                    Button(onClick = { exporting = true }) {
                        Text(stringResource(R.string.action_export))
                    }
                }
            }
        },
    ) { padding ->
        when {
            // Null is tested first; the later branches rely on the smart cast to non-null
            // `detail`.
            detail == null -> Message(stringResource(R.string.detail_loading), Modifier.padding(padding))
            // Leaves only sessions with at least one fix to reach the tabs, which `Summary`
            // depends on for `first()` and `last()`.
            detail.fixes.isEmpty() -> Message(stringResource(R.string.detail_empty), Modifier.padding(padding))
            else -> Column(Modifier.padding(padding).fillMaxSize()) {
                TabRow(selectedTabIndex = tab) {
                    tabs.forEachIndexed { index, title ->
                        Tab(
                            selected = tab == index,
                            onClick = { tab = index },
                            text = { Text(stringResource(title)) },
                        )
                    }
                }
                // Any id other than points or charts falls to the summary, including the first
                // tab.
                when (tabs[tab]) {
                    // The dialog title numbers the points from 1, as the CSV export does.
                    R.string.tab_points -> PointsTable(detail.fixes, zone) { index, fix -> shown = index + 1 to fix }
                    // Statistics are remembered per fixes list, so switching tabs does not
                    // recompute them; `Summary` keeps its own remembered copy.
                    R.string.tab_charts -> TrackCharts(remember(detail.fixes) { TrackStatistics.of(detail.fixes) })
                    else -> Summary(detail, zone)
                }
            }
        }
    }

    // The dialog needs the session start, which names and locates the exported data for the view
    // model.
    if (exporting && detail != null) {
        val startedAt = detail.session.startedAt
        ExportDialog(
            onShare = { format ->
                exporting = false
                scope.launch { viewModel.share(context, startedAt, format, exportTitle) }
            },
            onSave = { format ->
                exporting = false
                saving = format
                saveLocation.launch(viewModel.exportName(startedAt, format))
            },
            onDismiss = { exporting = false },
        )
    }

    // The pair holds the 1-based point number for the title and the fix whose labelled values are
    // listed.
    shown?.let { (number, fix) ->
        AlertDialog(
            onDismissRequest = { shown = null },
            confirmButton = {
                TextButton(onClick = { shown = null }) { Text(stringResource(android.R.string.ok)) }
            },
            title = { Text(stringResource(R.string.point_title, number)) },
            text = {
                Column {
                    // `fixDetails` gives label and value pairs; each becomes a row with the label
                    // stretched and the value bold at the right.
                    fixDetails(context.resources, fix, zone).forEach { (label, value) ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            Text(value, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            },
        )
    }
}

/** Lets the user pick a format and whether to share the file or save it. */
@Composable
fun ExportDialog(
    onShare: (ExportFormat) -> Unit,
    onSave: (ExportFormat) -> Unit,
    onDismiss: () -> Unit,
) {
    // The only dialog button cancels. Each format gets its own Share and Save buttons, and the
    // callback receives that format. Closing the dialog is left to the caller, which does it in
    // all three callbacks.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.export_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each entry unpacks to the format to pass back and the string ids for its name
                // and note.
                exportFormats.forEach { (format, name, note) ->
                    HorizontalDivider()
                    Text(
                        stringResource(name),
                        Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(stringResource(note), style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { onShare(format) }) { Text(stringResource(R.string.action_share)) }
                        TextButton(onClick = { onSave(format) }) { Text(stringResource(R.string.action_save)) }
                    }
                }
            }
        },
    )
}

/**
 * Summary tab: the track map above scrolling text. The text holds the point count and time span,
 * the import source, battery and screen-use lines, segment count, a slope-colouring switch, the
 * statistic rows and a note on how altitude was measured.
 */
@Composable
private fun Summary(detail: SessionDetailState, zone: ZoneId) {
    val resources = LocalContext.current.resources
    val session = detail.session
    val fixes = detail.fixes
    // Both values are remembered per fixes list, so toggling the slope switch recolours the map
    // without recomputing them.
    val stats = remember(fixes) { TrackStatistics.of(fixes) }
    val segments = remember(fixes) { Track.segments(fixes) }
    // The slope switch only shows when some stretch has a slope.
    val hasSlopes = stats.stretches.any { it.slope != null }
    // Saveable, so the colouring choice survives rotation; it is meaningful only while `hasSlopes`
    // is true.
    var colorBySlope by rememberSaveable { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        // Stretches are passed only when colouring by slope; null draws the track without slope
        // colours.
        TrackMap(
            fixes,
            Modifier.fillMaxWidth().height(trackMapHeight),
            if (colorBySlope) stats.stretches else null,
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The first and last fixes give the time span; an empty list would throw here, which
            // the caller's empty check prevents.
            Text(
                stringResource(
                    R.string.detail_summary,
                    pointCountText(resources, fixes.size),
                    Display.time(fixes.first().timeMillis, zone),
                    Display.time(fixes.last().timeMillis, zone),
                ),
                style = MaterialTheme.typography.titleMedium,
            )
            session.importedFrom?.let { source ->
                Text(stringResource(R.string.detail_imported, source), style = MaterialTheme.typography.bodyMedium)
            }
            // The session length is `endedAt` minus `startedAt`, or zero while `endedAt` is null.
            // For example, start 1,000 and end 61,000 give 60,000 ms. The battery and screen-use
            // lines drop out when null, and the advice lines follow them.
            val report = remember(session, fixes) {
                BatteryAdvice.report(
                    session.batteryStart,
                    session.batteryEnd,
                    (session.endedAt ?: session.startedAt) - session.startedAt,
                    session.screenOnMillis,
                    Track.meanIntervalMillis(fixes),
                )
            }
            (
                listOfNotNull(
                    batteryText(resources, session.batteryStart, session.batteryEnd),
                    screenUseText(resources, session.screenOnCount, report, session.screenOnMillis),
                ) + batteryAdviceLines(resources, report)
                ).forEach { line -> Text(line, style = MaterialTheme.typography.bodyMedium) }
            // Shown only for a split track. For example, three segments show the count 3 with the
            // recorded time from the statistics.
            if (segments.size > 1) {
                Text(
                    stringResource(
                        R.string.detail_segments,
                        segments.size,
                        Display.duration(stats.recordedMillis),
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (hasSlopes) {
                // Tapping the whole row toggles the same flag as the switch, so both stay in step.
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { colorBySlope = !colorBySlope },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.action_color_by_slope))
                    Switch(checked = colorBySlope, onCheckedChange = { colorBySlope = it })
                }
            }
            HorizontalDivider()
            // Each statistic is a label on the left and a bold value on the right.
            trackStatsRows(resources, stats).forEach { (label, value) ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, style = MaterialTheme.typography.bodyMedium)
                    Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                }
            }
            // The note depends on `stats.barometric`, so it states which kind of altitude the
            // figures above use.
            Text(
                stringResource(
                    if (stats.barometric) R.string.stats_note_barometer else R.string.stats_note,
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Every fix as a row of a table under a fixed heading; tapping a row shows that fix. */
@Composable
private fun PointsTable(fixes: List<Fix>, zone: ZoneId, onShow: (Int, Fix) -> Unit) {
    val titles = columnTitles.map { stringResource(it) }
    // The heading sits outside the lazy list, so it stays in place while the rows scroll under it.
    TableRow(titles, bold = true, Modifier.background(MaterialTheme.colorScheme.surfaceVariant))
    LazyColumn(Modifier.fillMaxSize()) {
        // The divider is the list's first item, so it scrolls away with the rows.
        item { HorizontalDivider() }
        // The index passed on is 0-based; the screen adds 1 for the dialog title.
        itemsIndexed(fixes) { index, fix ->
            TableRow(cells(fix, zone), bold = false, Modifier.clickable { onShow(index, fix) })
        }
    }
}

/** The table cells for one fix, in the order of the column headings. */
private fun cells(fix: Fix, zone: ZoneId): List<String> = listOf(
    Display.time(fix.timeMillis, zone),
    Display.number(fix.latitude, 6),
    Display.number(fix.longitude, 6),
    Display.number(fix.mslAltitude ?: fix.altitude, 0),
    Display.number(fix.horizontalAccuracy, 0),
    Display.number(fix.speed, 1),
    Display.number(fix.bearing, 0, "°"),
)

/** One line of the table, laid out like the columns above it. */
@Composable
private fun TableRow(cells: List<String>, bold: Boolean, modifier: Modifier = Modifier) {
    // Rows are at least 48 dp tall, giving each a comfortable tap target.
    Row(
        modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each cell looks up its weight by position, so a row with more cells than `columnWeights`
        // throws; the headings and `cells` each give seven.
        cells.forEachIndexed { index, cell ->
            Text(
                cell,
                Modifier.weight(columnWeights[index]),
                fontSize = 12.sp,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
