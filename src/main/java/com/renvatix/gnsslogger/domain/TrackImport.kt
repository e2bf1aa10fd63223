/*
 * Turns exchange-file text into an ImportResult. parse picks a reader from the first character
 * left after a byte-order mark and white space: XML goes to the GPX or KML reader by its root
 * element, a JSON object to the GeoJSON reader, and other text to LogCsv, while any exception
 * along the way counts as unrecognised. Every route passes through route(), which caps its stops,
 * and the DOM helpers at the end match elements by local name in any namespace.
 */
package com.renvatix.gnsslogger.domain

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader

/**
 * Reads GPX, KML, GeoJSON and this app's CSV. A line with a time for every point becomes a track
 * (a GPX trkseg, a GeoJSON MultiLineString part or a KML placemark each a segment); a line
 * without times, and a GPX route, becomes a route; a point becomes a waypoint.
 */
object TrackImport {
    /** Routes longer than this are thinned to this many stops. */
    const val MAX_ROUTE_STOPS = 50

    fun parse(text: String): ImportResult {
        // The first remaining character picks the format, so a byte-order mark or blank lines must
        // not hide it.
        val content = text.trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        val file = try {
            when {
                content.startsWith("<") -> xml(content)
                // A JSON object goes to the GeoJSON reader; other text goes to LogCsv, whose null
                // means not recognised and whose empty list leaves no tracks, which parse then
                // reports as EMPTY.
                content.startsWith("{") -> geoJson(JSONObject(content))
                else -> LogCsv.parse(content)?.let { fixes ->
                    ImportedFile(tracks = listOfNotNull(fixes.takeIf { it.isNotEmpty() }?.let(::ImportedTrack)))
                }
            }
        } catch (e: Exception) {
            // Malformed XML or JSON, or numbers that are not numbers.
            null
        }
        return when {
            file == null -> ImportResult.Failed(ImportProblem.NOT_RECOGNISED)
            file.tracks.isEmpty() && file.routes.isEmpty() && file.waypoints.isEmpty() ->
                ImportResult.Failed(ImportProblem.EMPTY)
            else -> ImportResult.Ok(file)
        }
    }

    /** Keeps the first and last point and spreads the rest evenly; null for no points. */
    fun route(name: String?, points: List<ImportedPoint>): ImportedRoute? {
        if (points.isEmpty()) return null
        // Picks index i * (size - 1) / 49, rounded down: for 100 points that is 0, 2, 4, …, 96,
        // 99. With more than 50 points the step is at least one, so no point is picked twice, and
        // the Long product cannot overflow.
        val stops = if (points.size <= MAX_ROUTE_STOPS) points else List(MAX_ROUTE_STOPS) { i ->
            points[(i.toLong() * (points.size - 1) / (MAX_ROUTE_STOPS - 1)).toInt()]
        }
        return ImportedRoute(name, stops, points.size)
    }

    private fun xml(text: String): ImportedFile? {
        // Without namespace awareness an element's localName is null, and every lookup by local
        // name below would match nothing.
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val root = factory.newDocumentBuilder().parse(InputSource(StringReader(text))).documentElement
        return when (root.localName) {
            "gpx" -> gpx(root)
            "kml" -> kml(root)
            else -> null
        }
    }

    private fun gpx(root: Element): ImportedFile {
        val routes = root.children("rte").mapNotNull { route(it.childText("name"), it.children("rtept").map(::gpxPoint)) }
        val tracks = mutableListOf<ImportedTrack>()
        val trackRoutes = mutableListOf<ImportedRoute>()
        for (trk in root.children("trk")) {
            val segments = trk.children("trkseg").map { it.children("trkpt") }
            // segment is the trkseg's position within this trk, so the numbering starts at 0 again
            // in every trk.
            val fixes = segments.flatMapIndexed { segment, points -> points.map { gpxFix(it, segment) } }
            // One trkpt without a readable time turns the whole trk into a route with its segments
            // joined; a trk without points gives nothing.
            if (fixes.isNotEmpty() && fixes.all { it != null }) {
                tracks += ImportedTrack(fixes.filterNotNull())
            } else {
                route(trk.childText("name"), segments.flatten().map(::gpxPoint))?.let { trackRoutes += it }
            }
        }
        return ImportedFile(tracks, routes + trackRoutes, root.children("wpt").map(::gpxPoint))
    }

    /**
     * A lat or lon that is not a number throws, which fails the whole import as NOT_RECOGNISED.
     */
    private fun gpxPoint(e: Element) =
        ImportedPoint(e.childText("name"), LatLon(e.getAttribute("lat").toDouble(), e.getAttribute("lon").toDouble()))

    /** The fix of a trkpt; null without a readable time. GPX elevations are above sea level. */
    private fun gpxFix(e: Element, segment: Int): Fix? {
        val time = e.childText("time")?.let(::time) ?: return null
        return Fix(
            timeMillis = time,
            latitude = e.getAttribute("lat").toDouble(),
            longitude = e.getAttribute("lon").toDouble(),
            mslAltitude = e.childText("ele")?.toDoubleOrNull(),
            segment = segment,
        )
    }

    private fun kml(root: Element): ImportedFile {
        val waypoints = mutableListOf<ImportedPoint>()
        val routes = mutableListOf<ImportedRoute>()
        val fixes = mutableListOf<Fix>()
        for (placemark in root.descendants("Placemark")) {
            val name = placemark.childText("name")
            // Only a Point's first tuple is used; KML puts longitude first, hence it[1] as the
            // latitude.
            placemark.descendants("Point").forEach { point ->
                coordinates(point).firstOrNull()?.let { waypoints += ImportedPoint(name, LatLon(it[1], it[0])) }
            }
            // A LineString carries no times, so it always becomes a route with unnamed stops.
            placemark.descendants("LineString").forEach { line ->
                route(name, coordinates(line).map { ImportedPoint(null, LatLon(it[1], it[0])) })?.let { routes += it }
            }
            // A gx:Track gives a time for every point: each placemark is a segment of one track.
            val segment = fixes.lastOrNull()?.segment?.plus(1) ?: 0
            placemark.descendants("Track").forEach { track ->
                val times = track.children("when").map { time(it.textContent.trim()) }
                // A gx:coord is space-separated longitude, latitude and optional altitude, not a
                // comma tuple.
                val points = track.children("coord").map { c -> c.textContent.trim().split(Regex("\\s+")).map { it.toDouble() } }
                // A gx:Track is kept only when every when parses and pairs one to one with a
                // coord; otherwise it is skipped entirely.
                if (times.isNotEmpty() && times.size == points.size && times.all { it != null }) {
                    fixes += times.zip(points) { t, p ->
                        Fix(t!!, p[1], p[0], mslAltitude = p.getOrNull(2), segment = segment)
                    }
                }
            }
        }
        return ImportedFile(listOfNotNull(fixes.takeIf { it.isNotEmpty() }?.let(::ImportedTrack)), routes, waypoints)
    }

    /** KML coordinates: `lon,lat[,alt]` tuples separated by white space. */
    private fun coordinates(e: Element): List<List<Double>> =
        e.descendants("coordinates").flatMap { c ->
            c.textContent.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                .map { tuple -> tuple.split(',').map { it.toDouble() } }
        }

    private fun geoJson(root: JSONObject): ImportedFile {
        val features = when (root.optString("type")) {
            "FeatureCollection" -> root.getJSONArray("features").let { a -> List(a.length()) { a.getJSONObject(it) } }
            "Feature" -> listOf(root)
            else -> listOf(JSONObject().put("geometry", root))
        }
        val tracks = mutableListOf<ImportedTrack>()
        val routes = mutableListOf<ImportedRoute>()
        val waypoints = mutableListOf<ImportedPoint>()
        for (feature in features) {
            val geometry = feature.optJSONObject("geometry") ?: continue
            val properties = feature.optJSONObject("properties") ?: JSONObject()
            // optString gives a value even for a missing or JSON null name, so these checks leave
            // name null in those cases.
            val name = properties.optString("name").takeIf { properties.has("name") && !properties.isNull("name") }
            val coordinates = geometry.getJSONArray("coordinates")
            // A LineString's per-point arrays are flat; a MultiLineString's are nested like its parts.
            val multi = when (geometry.getString("type")) {
                "Point" -> {
                    // GeoJSON positions are [longitude, latitude], hence index 1 as the latitude.
                    waypoints += ImportedPoint(name, LatLon(coordinates.getDouble(1), coordinates.getDouble(0)))
                    continue
                }
                "LineString" -> false
                "MultiLineString" -> true
                else -> continue
            }
            // One part for a LineString, each inner array for a MultiLineString; a part's index
            // becomes its fixes' segment.
            val parts = if (multi) coordinates.arrays() else listOf(coordinates)
            // Each column key maps to per-part arrays split the same way as the coordinates, or to
            // null when the property is absent.
            val columns = (COLUMNS + "coordTimes").associateWith { key ->
                properties.optJSONArray(key)?.let { if (multi) it.arrays() else listOf(it) }
            }
            // value() reads the same part and index as the position; a missing column or a JSON
            // null entry gives null.
            val fixes = parts.flatMapIndexed { segment, part ->
                List(part.length()) { i ->
                    fun value(key: String) = columns[key]?.get(segment)?.let { if (it.isNull(i)) null else it.getDouble(i) }
                    val position = part.getJSONArray(i)
                    // Without coordTimes, or where a time does not parse, the point is null, and
                    // one null turns the whole feature into a route.
                    columns["coordTimes"]?.get(segment)?.optString(i)?.let(::time)?.let { time ->
                        Fix(
                            timeMillis = time,
                            latitude = position.getDouble(1),
                            longitude = position.getDouble(0),
                            altitude = if (position.length() > 2) position.getDouble(2) else null,
                            mslAltitude = value("mslAltitudes"),
                            horizontalAccuracy = value("horizontalAccuracies")?.toFloat(),
                            verticalAccuracy = value("verticalAccuracies")?.toFloat(),
                            speed = value("speeds")?.toFloat(),
                            bearing = value("bearings")?.toFloat(),
                            segment = segment,
                            pressureHpa = value("pressures")?.toFloat(),
                        )
                    }
                }
            }
            // Each timed feature is its own track, with segments from 0.
            if (fixes.isNotEmpty() && fixes.all { it != null }) {
                tracks += ImportedTrack(fixes.filterNotNull())
            } else {
                val points = parts.flatMap { part ->
                    List(part.length()) { i -> part.getJSONArray(i).let { ImportedPoint(null, LatLon(it.getDouble(1), it.getDouble(0))) } }
                }
                route(name, points)?.let { routes += it }
            }
        }
        return ImportedFile(tracks, routes, waypoints)
    }

    /** The per-point property arrays that TrackExport writes beside the coordinates. */
    private val COLUMNS = listOf("mslAltitudes", "horizontalAccuracies", "verticalAccuracies", "speeds", "bearings", "pressures")

    private fun JSONArray.arrays(): List<JSONArray> = List(length()) { getJSONArray(it) }

    /** An ISO-8601 time with its offset, or null. */
    private fun time(text: String): Long? = try {
        // Text without an offset, or not ISO-8601 at all, gives null instead of failing the
        // import.
        OffsetDateTime.parse(text).toInstant().toEpochMilli()
    } catch (e: DateTimeParseException) {
        null
    }

    /**
     * Direct child elements only; text and other nodes are skipped.
     */
    private fun Element.children(localName: String): List<Element> =
        (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }.filter { it.localName == localName }

    /**
     * Any depth and any namespace, in document order; getElementsByTagNameNS yields only elements,
     * so the cast holds.
     */
    private fun Element.descendants(localName: String): List<Element> =
        getElementsByTagNameNS("*", localName).let { nodes -> List(nodes.length) { nodes.item(it) as Element } }

    private fun Element.childText(localName: String): String? =
        children(localName).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }
}
