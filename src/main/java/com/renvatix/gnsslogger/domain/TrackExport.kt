package com.renvatix.gnsslogger.domain

import java.time.Instant

/**
 * Writes a recorded track as CSV, GPX, GeoJSON or KML.
 *
 * GPX (1.1) splits legs into `<trkseg>` and carries altitudes and times natively.
 *
 * GeoJSON has no track or timestamp primitive: the geometry is a LineString (or
 * MultiLineString), `coordTimes` sits next to the geometry and the other per-fix values are
 * arrays parallel to the coordinates, each omitted when no fix has the value.
 */
object TrackExport {

    /** Serializes [fixes] per the chosen format. */
    fun track(format: ExportFormat, fixes: List<Fix>, name: String): String = when (format) {
        ExportFormat.CSV -> LogCsv.export(fixes)
        ExportFormat.GPX -> gpx(fixes, name)
        ExportFormat.GEOJSON -> geoJson(fixes, name)
        ExportFormat.KML -> kml(fixes, name)
    }

    /** GPX 1.1 document: one `<trk>`, one `<trkseg>` per recording leg. */
    fun gpx(fixes: List<Fix>, name: String): String = buildString {
        append(XML).append(GPX_OPEN)
        append("  <trk>\n    <name>").append(name.escape()).append("</name>\n")
        for (leg in Track.segments(fixes)) {
            append("    <trkseg>\n")
            for (fix in leg) {
                append("      <trkpt lat=\"").append(fix.latitude)
                    .append("\" lon=\"").append(fix.longitude).append("\">")
                (fix.mslAltitude ?: fix.altitude)?.let { append("<ele>").append(it).append("</ele>") }
                // Instant.toString() gives ISO-8601 in UTC with a trailing Z, the form GPX time
                // expects.
                append("<time>").append(Instant.ofEpochMilli(fix.timeMillis)).append("</time>")
                append("</trkpt>\n")
            }
            append("    </trkseg>\n")
        }
        append("  </trk>\n</gpx>\n")
    }

    /**
     * GeoJSON Feature whose geometry is the track (a LineString for a single leg, a
     * MultiLineString for several, null when no leg has at least two fixes) and whose
     * properties carry the per-fix columns as parallel arrays.
     */
    fun geoJson(fixes: List<Fix>, name: String): String {
        // A LineString needs at least two positions, so shorter legs are dropped. Their fixes also
        // leave coordTimes and the property arrays, which keeps every array parallel to the
        // coordinates.
        val legs = Track.segments(fixes).filter { it.size >= 2 }
        return buildString {
            append("{\"type\":\"Feature\",\n\"geometry\":")
            if (legs.isEmpty()) append("null") else {
                append("{\"type\":\"")
                append(if (legs.size == 1) "LineString" else "MultiLineString")
                append("\",\"coordinates\":").append(legs.array { position(it) }).append('}')
            }
            append(",\n\"properties\":{\"name\":").append(name.quoted())
            if (legs.isNotEmpty()) {
                // ISO timestamps, nested like the coordinates.
                append(",\n\"coordTimes\":")
                    .append(legs.array { it.timeMillis.let(Instant::ofEpochMilli).toString().quoted() })
                EXTENDED_COLUMNS.forEach { (key, value) ->
                    // Emit only when at least one fix has the value.
                    if (legs.any { leg -> leg.any { value(it) != null } }) {
                        // Missing values become null rather than being skipped, so index i still
                        // matches coordinate i.
                        append(",\n\"").append(key).append("\":").append(legs.array { number(value(it)) })
                    }
                }
            }
            append("}}\n")
        }
    }

    /** Optional per-fix columns written as GeoJSON property arrays. */
    private val EXTENDED_COLUMNS: List<Pair<String, (Fix) -> Number?>> = listOf(
        "mslAltitudes" to { it.mslAltitude },
        "horizontalAccuracies" to { it.horizontalAccuracy },
        "verticalAccuracies" to { it.verticalAccuracy },
        "speeds" to { it.speed },
        "bearings" to { it.bearing },
        "pressures" to { it.pressureHpa }
    )

    private fun position(fix: Fix): String = buildString {
        // GeoJSON positions are longitude first, then latitude.
        append('[').append(fix.longitude).append(',').append(fix.latitude)
        // The third coordinate is the plain altitude, not the MSL one used by GPX and KML. It is
        // left out when absent or non-finite because JSON has no NaN or Infinity.
        fix.altitude?.takeIf { it.isFinite() }?.let { append(',').append(it) }
        append(']')
    }

    /** `[...]` irregular by design: one leg stays flat; several legs add a nesting level. */
    private fun List<List<Fix>>.array(item: (Fix) -> String): String {
        val parts = map { leg -> leg.joinToString(",", "[", "]") { item(it) } }
        // One leg returns its array as is and several are wrapped once more, so two legs of two
        // fixes give [[a,b],[c,d]] while one gives [a,b]. An empty list gives "[]", but geoJson
        // never passes one.
        return parts.singleOrNull() ?: parts.joinToString(",", "[", "]")
    }

    /** JSON-safe number (non-finite or absent → null). */
    private fun number(value: Number?): String =
        value?.takeIf { it.toDouble().isFinite() }?.toString() ?: "null"

    private fun String.quoted(): String = buildString {
        append('"')
        for (char in this@quoted) {
            when {
                char == '"' || char == '\\' -> append('\\').append(char)
                char < ' ' -> append("\\u%04x".format(char.code))
                else -> append(char)
            }
        }
        append('"')
    }

    /**
     * KML document: one Placemark per leg with its own LineString, like the GPX split —
     * a pause breaks the geometry instead of drawing a straight connector across the gap.
     */
    fun kml(fixes: List<Fix>, name: String): String = buildString {
        append(XML).append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n")
        append("  <Document>\n    <name>").append(name.escape()).append("</name>\n")
        // Placemark names are numbered from 1, so the second leg reads "name (2)".
        Track.segments(fixes).forEachIndexed { index, leg ->
            append("    <Placemark>\n      <name>").append(name.escape())
                .append(" (").append(index + 1).append(")</name>\n")
            append("      <LineString>\n        <tessellate>1</tessellate>\n")
            append("        <coordinates>\n")
            for (fix in leg) {
                // KML coordinates are longitude,latitude[,altitude], one tuple per line.
                append("          ").append(fix.longitude).append(',').append(fix.latitude)
                (fix.mslAltitude ?: fix.altitude)?.let { append(',').append(it) }
                append('\n')
            }
            append("        </coordinates>\n      </LineString>\n    </Placemark>\n")
        }
        append("  </Document>\n</kml>\n")
    }

    /**
     * GPX of the user's navigation points: `<wpt>` for each of [single] and one `<rte>`
     * per route with its ordered `<rtept>`s.
     */
    fun waypointsGpx(routes: List<Route>, single: List<Waypoint>): String = buildString {
        append(XML).append(GPX_OPEN)
        single.forEach { point(this, "wpt", it, indent = "  ") }
        routes.forEach { route ->
            append("  <rte>\n    <name>").append(route.name.escape()).append("</name>\n")
            route.stops.forEach { point(this, "rtept", it, indent = "    ") }
            append("  </rte>\n")
        }
        append("</gpx>\n")
    }

    private fun point(builder: StringBuilder, tag: String, waypoint: Waypoint, indent: String) = with(builder) {
        append(indent).append('<').append(tag)
            .append(" lat=\"").append(waypoint.latitude).append("\" lon=\"").append(waypoint.longitude).append("\">")
        append("<name>").append(waypoint.name.escape()).append("</name>")
        append("</").append(tag).append(">\n")
    }

    private const val XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
    private const val GPX_OPEN =
        "<gpx version=\"1.1\" creator=\"GNSS Logger\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"

    /**
     * The ampersand is replaced first, so the entities added by the later replacements are not
     * escaped again: "<" becomes "&lt;", not "&amp;lt;".
     */
    private fun String.escape(): String = replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")
}
