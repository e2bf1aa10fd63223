/*
 * Turns domain values (fix status, fixes, waypoints, track stats, battery reports, guidance and
 * import results) into localized text using Android string and plural resources, with numbers
 * formatted through Display. Each function takes Resources explicitly and returns a string, a
 * nullable string, or a list of label/value pairs. In the row builders, rows that cannot be filled
 * are built as null and dropped by filterNotNull before the label resource ids are resolved, so
 * callers only receive rows that have values. Several functions reuse others here: waypointDetails
 * calls waypointSourceText and fromHereText, and importSummaryLines calls pointCountText and
 * importedRouteName.
 */
package com.renvatix.gnsslogger.ui

import android.content.res.Resources
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.domain.BatteryReport
import com.renvatix.gnsslogger.domain.BatterySuggestion
import com.renvatix.gnsslogger.domain.CoordinateFormat
import com.renvatix.gnsslogger.domain.CoordinateProblem
import com.renvatix.gnsslogger.domain.Display
import com.renvatix.gnsslogger.domain.Fix
import com.renvatix.gnsslogger.domain.FixStatus
import com.renvatix.gnsslogger.domain.Geo
import com.renvatix.gnsslogger.domain.Guidance
import com.renvatix.gnsslogger.domain.ImportProblem
import com.renvatix.gnsslogger.domain.ImportedFile
import com.renvatix.gnsslogger.domain.LatLon
import com.renvatix.gnsslogger.domain.TrackStats
import com.renvatix.gnsslogger.domain.Waypoint
import com.renvatix.gnsslogger.domain.WaypointSource
import java.time.ZoneId

/**
 * Picks one string per FixStatus variant; Good and Poor embed the accuracy via Display.accuracy,
 * and Stale embeds its age in seconds.
 */
fun fixStatusText(resources: Resources, status: FixStatus): String = when (status) {
    FixStatus.Waiting -> resources.getString(R.string.status_waiting)
    is FixStatus.Good -> resources.getString(R.string.status_good, Display.accuracy(status.accuracyMeters))
    is FixStatus.Poor -> status.accuracyMeters?.let {
        resources.getString(R.string.status_poor, Display.accuracy(it))
    } ?: resources.getString(R.string.status_poor_unknown)
    is FixStatus.Stale -> resources.getString(R.string.status_stale, status.ageSeconds)
}

/** Point count using the plural resource, so singular and plural read correctly. */
fun pointCountText(resources: Resources, count: Int): String =
    resources.getQuantityString(R.plurals.points, count, count)

/**
 * Returns null unless both battery readings are known, so a caller can leave the line out
 * entirely.
 */
fun batteryText(resources: Resources, start: Int?, end: Int?): String? {
    if (start == null || end == null) return null
    // Only a drop counts as use, reported as start minus end, so 80 to 65 gives 15. An equal or
    // higher end reading, as when charging, gets the unchanged text with no difference shown.
    return if (end < start) {
        resources.getString(R.string.battery_used, start, end, start - end)
    } else {
        resources.getString(R.string.battery_unchanged, start, end)
    }
}

/** Labelled rows describing one fix. */
fun fixDetails(resources: Resources, fix: Fix, zone: ZoneId): List<Pair<String, String>> = listOf(
    R.string.label_time to Display.dateTime(fix.timeMillis, zone),
    R.string.label_latitude to Display.coordinate(fix.latitude),
    R.string.label_longitude to Display.coordinate(fix.longitude),
    R.string.label_horizontal_accuracy to Display.accuracy(fix.horizontalAccuracy),
    R.string.label_altitude_msl to Display.meters(fix.mslAltitude, 1),
    R.string.label_altitude_accuracy to Display.accuracy(fix.verticalAccuracy),
    R.string.label_altitude_wgs84 to Display.meters(fix.altitude, 1),
    R.string.label_speed to Display.speed(fix.speed),
    R.string.label_bearing to Display.bearing(fix.bearing),
).map { (label, value) -> resources.getString(label) to value }

/** Title naming the target, plus stop number and route name when guiding along a route. */
fun guidanceTitle(resources: Resources, guidance: Guidance): String = guidance.routeName
    ?.let { routeName ->
        resources.getString(
            R.string.guidance_to_stop,
            guidance.target.name,
            guidance.index + 1,
            guidance.stops.size,
            routeName,
        )
    }
    ?: resources.getString(R.string.guidance_to, guidance.target.name)

/** Distance and bearing to the target, an arrival note, or a no-fix message. */
fun guidanceDistanceText(resources: Resources, guidance: GuidanceUi): String {
    // Copied into locals so the null checks in the when narrow them to non-null for the Display
    // calls.
    val distance = guidance.distanceMeters
    val bearing = guidance.bearingDegrees
    return when {
        // Arrival is only reported when distance and bearing are both known; if either is missing,
        // the no-fix message wins even when arrived is true.
        distance != null && bearing != null && guidance.arrived ->
            resources.getString(R.string.guidance_arrived, Display.distance(distance))
        distance != null && bearing != null -> resources.getString(
            R.string.guidance_distance, Display.distance(distance), Display.bearing(bearing),
        )
        else -> resources.getString(R.string.guidance_no_fix)
    }
}

/** Distance and bearing from the current position — null without a position to measure from. */
fun fromHereText(resources: Resources, here: LatLon?, place: LatLon): String? = here?.let {
    // Runs only when a current position exists; with here null the whole function returns null,
    // and waypointDetails then omits its from-here row.
    resources.getString(
        R.string.from_here,
        Display.distance(Geo.distanceMeters(it, place)),
        Display.bearing(Geo.bearingDegrees(it, place)),
    )
}

/**
 * The when is used as an expression over an enum, so it must cover every WaypointSource constant,
 * and adding one will not compile until it is mapped here.
 */
fun waypointSourceText(resources: Resources, source: WaypointSource): String = resources.getString(
    when (source) {
        WaypointSource.POSITION -> R.string.source_position
        WaypointSource.MAP -> R.string.source_map
        WaypointSource.PASTED -> R.string.source_pasted
        WaypointSource.IMPORTED -> R.string.source_imported
    }
)

/**
 * Maps each coordinate format to its display name; as an expression, the when must stay exhaustive
 * over CoordinateFormat.
 */
fun coordinateFormatText(resources: Resources, format: CoordinateFormat): String = resources.getString(
    when (format) {
        CoordinateFormat.DECIMAL -> R.string.format_name_decimal
        CoordinateFormat.DEGREES_MINUTES -> R.string.format_name_dm
        CoordinateFormat.DEGREES_MINUTES_SECONDS -> R.string.format_name_dms
        CoordinateFormat.MAP_LINK -> R.string.format_name_link
        CoordinateFormat.GEOJSON -> R.string.format_name_geojson
        CoordinateFormat.GEO_URI -> R.string.format_name_geo
    }
)

/**
 * Gives the user-facing message for each reason a pasted coordinate was rejected or flagged.
 */
fun coordinateProblemText(resources: Resources, problem: CoordinateProblem): String = resources.getString(
    when (problem) {
        CoordinateProblem.NOT_RECOGNISED -> R.string.problem_not_recognised
        CoordinateProblem.GRID_REFERENCE -> R.string.problem_grid
        CoordinateProblem.LINK_WITHOUT_COORDINATES -> R.string.problem_link
        CoordinateProblem.LATITUDE_OUT_OF_RANGE -> R.string.problem_latitude
        CoordinateProblem.LONGITUDE_OUT_OF_RANGE -> R.string.problem_longitude
        CoordinateProblem.LOOKS_SWAPPED -> R.string.problem_swapped
        CoordinateProblem.SIGN_WITH_LETTER -> R.string.problem_sign_letter
    }
)

/**
 * The saved waypoint's facts as labelled rows, leading with position and
 * carrying the coordinate system and source.
 */
fun waypointDetails(
    resources: Resources,
    waypoint: Waypoint,
    here: LatLon?,
    zone: ZoneId,
): List<Pair<String, String>> = listOf(
    R.string.label_position to Display.position(waypoint.latitude, waypoint.longitude),
    R.string.label_coordinate_system to resources.getString(R.string.coordinate_system_wgs84),
    R.string.label_source to waypointSourceText(resources, waypoint.source),
    waypoint.originalText?.let {
        // Imported waypoints are labelled "Imported from"; everything
        // else is labelled "Entered as".
        val label = if (waypoint.source == WaypointSource.IMPORTED) {
            // The label choice only matters when originalText is present; without it the row is
            // null and filterNotNull removes it.
            R.string.label_imported_from
        } else {
            R.string.label_entered_as
        }
        label to it
    },
    R.string.label_saved to Display.dateTime(waypoint.createdAtMillis, zone),
    fromHereText(resources, here, waypoint.latLon)?.let { R.string.label_from_here to it },
).filterNotNull().map { (label, value) -> resources.getString(label) to value }

/**
 * The stats of one recorded track. Climb and height rows appear only when
 * both of their values are known.
 */
fun trackStatsRows(
    resources: Resources,
    stats: TrackStats,
): List<Pair<String, String>> {
    // Copied into locals so the paired null checks below can narrow them for Display.meters.
    val ascent = stats.ascentMeters
    val descent = stats.descentMeters
    val lowest = stats.lowestMeters
    val highest = stats.highestMeters
    // Rows are built with nullable entries so optional stats can be skipped without changing the
    // order of the rows that remain.
    return listOf(
        R.string.stat_distance to Display.distance(stats.distanceMeters),
        R.string.stat_time to Display.duration(stats.recordedMillis),
        R.string.stat_moving_time to Display.duration(stats.movingMillis),
        stats.averageSpeed?.let { R.string.stat_average_speed to Display.speedKmh(it) },
        stats.maxSpeed?.let { R.string.stat_max_speed to Display.speedKmh(it) },
        if (ascent != null && descent != null) {
            // Ascent and descent share one row and one formatted value; if either is unknown the
            // row is dropped rather than shown half-filled.
            R.string.stat_climb to resources.getString(
                R.string.stat_climb_value, Display.meters(ascent), Display.meters(descent),
            )
        } else {
            null
        },
        if (lowest != null && highest != null) {
            // Lowest and highest height likewise share one row and appear only as a pair.
            R.string.stat_height to resources.getString(
                R.string.stat_height_value, Display.meters(lowest), Display.meters(highest),
            )
        } else {
            null
        },
        stats.flatEquivalentMeters?.let {
            // The flat-equivalent distance is shown as the effort row, formatted as a distance.
            R.string.stat_effort to resources.getString(R.string.stat_effort_value, Display.distance(it))
        },
    ).filterNotNull().map { (label, value) -> resources.getString(label) to value }
}

/** Screen sessions, screen-on time and share — or null when any of them is unknown. */
fun screenUseText(
    resources: Resources,
    count: Int?,
    report: BatteryReport,
    onMillis: Long?,
): String? {
    // The share is treated as a fraction and turned into a whole percentage by truncation, so
    // 0.376 becomes 37.
    val share = report.screenOnShare
    if (count == null || onMillis == null || share == null) return null
    // The session count picks the plural form and also fills the first placeholder.
    return resources.getQuantityString(
        R.plurals.screen_use, count, count, Display.duration(onMillis), (share * 100).toInt(),
    )
}

/** The figures and advice lines for one battery report. */
fun batteryAdviceLines(resources: Resources, report: BatteryReport): List<String> = buildList {
    // The hourly drain is rounded to zero decimal places and is only listed when the report has
    // one.
    report.percentPerHour?.let {
        add(resources.getString(R.string.battery_per_hour, Display.number(it, 0)))
    }
    // Adds one advice line per suggestion, in the report's order; duplicate suggestions would give
    // duplicate lines.
    report.suggestions.forEach { suggestion ->
        add(resources.getString(when (suggestion) {
            BatterySuggestion.SCREEN -> R.string.advice_screen
            BatterySuggestion.FIX_INTERVAL -> R.string.advice_interval
        }))
    }
}

/**
 * What an import found: one line per track and per route, then a count of
 * waypoints when there are any.
 */
fun importSummaryLines(
    resources: Resources,
    file: ImportedFile,
    fileName: String,
    zone: ZoneId,
): List<String> = buildList {
    // Each imported track needs at least one fix, because first() throws on an empty list; the
    // first fix's time dates the track.
    file.tracks.forEach { track ->
        add(
            resources.getString(
                R.string.import_track,
                pointCountText(resources, track.fixes.size),
                Display.dateTime(track.fixes.first().timeMillis, zone),
            ),
        )
    }
    file.routes.forEach { route ->
        val name = route.name ?: importedRouteName(fileName)
        add(
            if (route.originalPointCount > route.stops.size) {
                resources.getQuantityString(
                    R.plurals.import_route_simplified,
                    route.stops.size,
                    name, route.stops.size, route.originalPointCount,
                )
            } else {
                resources.getQuantityString(
                    R.plurals.import_route, route.stops.size, name, route.stops.size,
                )
            },
        )
    }
    // The waypoint count line is added only when the file has waypoints, so a file with tracks
    // alone produces no zero-waypoint line.
    if (file.waypoints.isNotEmpty()) {
        add(resources.getQuantityString(
            R.plurals.import_waypoints, file.waypoints.size, file.waypoints.size,
        ))
    }
}

/** A route that arrives unnamed takes its file's name without the extension. */
fun importedRouteName(fileName: String): String = fileName.substringBeforeLast('.')


/**
 * Gives the message for each reason an import failed; as an expression, the when must cover every
 * ImportProblem constant.
 */
fun importProblemText(resources: Resources, problem: ImportProblem): String = resources.getString(
    when (problem) {
        ImportProblem.NOT_RECOGNISED -> R.string.import_not_recognised
        ImportProblem.UNREADABLE -> R.string.import_unreadable
        ImportProblem.EMPTY -> R.string.import_empty
        ImportProblem.TOO_LARGE -> R.string.import_too_large
    }
)
