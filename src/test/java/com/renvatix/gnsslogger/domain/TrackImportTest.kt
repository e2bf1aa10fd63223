/*
 * Round-trips this app's own exports through TrackImport and feeds it hand-written GeoJSON, KML
 * and GPX to check which shapes become waypoints, routes or timed tracks. It also checks that long
 * routes are thinned and which inputs fail as EMPTY or NOT_RECOGNISED. The tests run under
 * Robolectric.
 */
package com.renvatix.gnsslogger.domain

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackImportTest {
    /**
     * Four fixes in two segments; the second fix has every optional field null, so the round trips
     * also show that nulls survive.
     */
    private val fixes = listOf(
        Fix(1_700_000_000_000, 48.1, 11.5, 520.5, 470.25, 4.5f, 6f, 1.25f, 90f, pressureHpa = 955.5f),
        Fix(1_700_000_001_000, 48.1001, 11.5002, null, null, null, null, 1.5f, null),
        Fix(1_700_000_060_000, 48.2, 11.6, 530.0, 480.0, 3f, 5f, 0.5f, 180f, segment = 1, pressureHpa = 954f),
        Fix(1_700_000_061_000, 48.2001, 11.6001, 531.0, 481.0, 3f, 5f, 0.75f, 181f, segment = 1, pressureHpa = 953.5f),
    )

    /**
     * The cast to Ok makes a failed parse surface as a ClassCastException rather than an assertion
     * message.
     */
    private fun read(text: String): ImportedFile = (TrackImport.parse(text) as ImportResult.Ok).file

    @Test
    fun thisAppsOwnExportsReadBack() {
        // CSV and GeoJSON must bring back every field unchanged, including segment and pressure.
        assertEquals(fixes, read(TrackExport.track(ExportFormat.CSV, fixes, "t")).tracks.single().fixes)
        assertEquals(fixes, read(TrackExport.track(ExportFormat.GEOJSON, fixes, "t")).tracks.single().fixes)
        // GPX keeps the position, the time, the height above sea level and the segment.
        assertEquals(
            fixes.map { Fix(it.timeMillis, it.latitude, it.longitude, mslAltitude = it.mslAltitude ?: it.altitude, segment = it.segment) },
            read(TrackExport.track(ExportFormat.GPX, fixes, "t")).tracks.single().fixes,
        )
        // KML lines carry no times: each leg comes back as a route.
        val kml = read(TrackExport.track(ExportFormat.KML, fixes, "a & b"))
        // Each leg becomes a route named after the export name with a 1-based index, and the
        // escaped ampersand must come back as a plain one.
        assertEquals(listOf("a & b (1)", "a & b (2)"), kml.routes.map { it.name })
        // The second leg's second stop is the last fix, so positions survive the KML trip exactly.
        assertEquals(LatLon(48.2001, 11.6001), kml.routes[1].stops[1].position)
        val places = read(
            TrackExport.waypointsGpx(
                listOf(Route(1, "r", listOf(Waypoint(name = "s", latitude = 1.0, longitude = 2.0, source = WaypointSource.MAP, createdAtMillis = 0)))),
                listOf(Waypoint(name = "w", latitude = 3.0, longitude = 4.0, source = WaypointSource.MAP, createdAtMillis = 0)),
            ),
        )
        // A route with one stop comes back with 1 as its trailing count, alongside the separate
        // waypoint.
        assertEquals(listOf(ImportedPoint("w", LatLon(3.0, 4.0))), places.waypoints)
        assertEquals(ImportedRoute("r", listOf(ImportedPoint("s", LatLon(1.0, 2.0))), 1), places.routes.single())
    }

    @Test
    fun plainFormsGiveWaypointsRoutesAndTracks() {
        val geoJson = read(
            """{"type":"FeatureCollection","features":[
              {"type":"Feature","geometry":{"type":"Point","coordinates":[2.5,48.5]},"properties":{"name":"P"}},
              {"type":"Feature","geometry":{"type":"LineString","coordinates":[[2,48],[3,49]]},"properties":{}}]}""",
        )
        // GeoJSON lists longitude first, so [2.5,48.5] becomes latitude 48.5, longitude 2.5.
        assertEquals(listOf(ImportedPoint("P", LatLon(48.5, 2.5))), geoJson.waypoints)
        // A LineString carries no times, so it becomes an unnamed route of both its points.
        assertEquals(ImportedRoute(null, listOf(ImportedPoint(null, LatLon(48.0, 2.0)), ImportedPoint(null, LatLon(49.0, 3.0))), 2), geoJson.routes.single())
        val kml = read(
            """<kml xmlns="http://www.opengis.net/kml/2.2" xmlns:gx="http://www.google.com/kml/ext/2.2"><Document>
              <Placemark><name>Hut</name><Point><coordinates>7.5,46.5,2000</coordinates></Point></Placemark>
              <Placemark><gx:Track><when>2024-01-01T10:00:00Z</when><when>2024-01-01T10:00:01+01:00</when>
                <gx:coord>7 46 1</gx:coord><gx:coord>7.1 46.1 2</gx:coord></gx:Track></Placemark>
              <Placemark><gx:Track><when>2024-01-01T11:00:00Z</when><gx:coord>7.2 46.2 3</gx:coord></gx:Track></Placemark>
            </Document></kml>""",
        )
        assertEquals(listOf(ImportedPoint("Hut", LatLon(46.5, 7.5))), kml.waypoints)
        val track = kml.tracks.single().fixes
        // Each gx:Track placemark starts a new segment, so the lone third point is segment 1.
        assertEquals(listOf(0, 0, 1), track.map { it.segment })
        // 10:00:00Z is 1_704_103_200_000 ms; 10:00:01+01:00 is 09:00:01Z, which is 3 599 s
        // earlier.
        assertEquals(1_704_103_200_000L - 3_599_000L, track[1].timeMillis)
        // A GPX track with a point lacking its time is a route, named after the track.
        val gpx = read("""<gpx><trk><name>T</name><trkseg><trkpt lat="1" lon="2"><time>2024-01-01T10:00:00Z</time></trkpt><trkpt lat="3" lon="4"/></trkseg></trk></gpx>""")
        assertEquals(listOf("T"), gpx.routes.map { it.name })
        // The timed first point does not rescue the track: nothing at all is kept as a track.
        assertEquals(emptyList<ImportedTrack>(), gpx.tracks)
    }

    @Test
    fun longRoutesAreThinnedKeepingBothEnds() {
        // 120 points exceed MAX_ROUTE_STOPS, so the stops are thinned to exactly that many. The
        // first and last points stay, the original count of 120 is recorded, and a three-point
        // route is left untouched.
        val points = List(120) { ImportedPoint(null, LatLon(it.toDouble() / 100, 0.0)) }
        val route = TrackImport.route("r", points)!!
        assertEquals(TrackImport.MAX_ROUTE_STOPS, route.stops.size)
        assertEquals(120, route.originalPointCount)
        assertEquals(points.first(), route.stops.first())
        assertEquals(points.last(), route.stops.last())
        assertEquals(points.take(3), TrackImport.route("r", points.take(3))!!.stops)
    }

    @Test
    fun filesThatHoldNothingOrAreNotRecognisedFail() {
        fun problem(text: String) = (TrackImport.parse(text) as ImportResult.Failed).problem
        // A valid but empty GPX file and a CSV holding only this app's header count as EMPTY.
        // HTML, truncated JSON and a CSV with other headers count as NOT_RECOGNISED.
        assertEquals(ImportProblem.EMPTY, problem("<gpx version=\"1.1\"></gpx>"))
        assertEquals(ImportProblem.EMPTY, problem(LogCsv.HEADER + "\n"))
        assertEquals(ImportProblem.NOT_RECOGNISED, problem("<html><body/></html>"))
        assertEquals(ImportProblem.NOT_RECOGNISED, problem("{\"type\": "))
        assertEquals(ImportProblem.NOT_RECOGNISED, problem("lat,lon\n1,2\n"))
    }
}
