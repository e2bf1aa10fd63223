/*
 * Runs ImportViewModel on files written to the cache and passed in as FileProvider content uris.
 * One test confirms a GPX file and checks the sessions, waypoints and routes stored from it. The
 * other checks that unrecognised, empty and oversized files are refused, and that confirming a
 * refused file leaves the refusal in place.
 */
package com.renvatix.gnsslogger.ui

import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.renvatix.gnsslogger.GnssLoggerApp
import com.renvatix.gnsslogger.resetProcessCaches
import com.renvatix.gnsslogger.until
import com.renvatix.gnsslogger.domain.ImportProblem
import com.renvatix.gnsslogger.domain.ImportResult
import com.renvatix.gnsslogger.domain.WaypointSource
import java.io.File
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val app = ApplicationProvider.getApplicationContext<GnssLoggerApp>()
    private val viewModel = ImportViewModel(app)

    @Before
    fun forgetRoots() = resetProcessCaches()

    /** Opens [text] as the picker would hand it over: a content uri of a file. */
    private fun open(name: String, text: String): ImportUiState {
        val file = File(app.cacheDir, "exports").apply { mkdirs() }.resolve(name).apply { writeText(text) }
        // Dismissing first clears the previous state, so the wait below ends only on this file's
        // result.
        viewModel.dismiss()
        viewModel.open(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file))
        until { viewModel.state.value != null }
        return viewModel.state.value!!
    }

    @Test
    fun aConfirmedFileIsStoredAsSessionsWaypointsAndRoutes() = runBlocking {
        // One named waypoint, a named route, a timed track over two trksegs, and a second track
        // whose points have no time.
        val pending = open(
            "walk.gpx",
            """<?xml version="1.0"?><gpx xmlns="http://www.topografix.com/GPX/1/1">
              <wpt lat="46.5" lon="7.5"><name>Hut</name></wpt>
              <rte><name>Ridge</name><rtept lat="46.6" lon="7.6"/><rtept lat="46.7" lon="7.7"><name>Top</name></rtept></rte>
              <trk><trkseg><trkpt lat="46" lon="7"><time>2024-01-01T10:00:00Z</time></trkpt><trkpt lat="46.1" lon="7.1"><time>2024-01-01T10:00:05Z</time></trkpt></trkseg>
                <trkseg><trkpt lat="46.2" lon="7.2"><ele>800</ele><time>2024-01-01T10:10:00Z</time></trkpt></trkseg></trk>
              <trk><trkseg><trkpt lat="45" lon="6"/><trkpt lat="45.1" lon="6.1"/></trkseg></trk>
            </gpx>""",
        )
        assertEquals("walk.gpx", pending.fileName)
        val file = (pending.result as ImportResult.Ok).file
        // The timed track counts 3 points across both segments. The untimed track becomes a route
        // named after the file, since it has no name of its own.
        assertEquals(
            listOf("Track: 3 points from 2024-01-01 10:00:00", "Route Ridge: 2 stops", "Route walk: 2 stops", "1 waypoint"),
            importSummaryLines(app.resources, file, pending.fileName, ZoneOffset.UTC),
        )
        viewModel.confirm()
        // Both routes and the session must be visible before they are checked.
        until { runBlocking { app.waypoints.places.first().routes.size == 2 && app.repository.sessions.first().size == 1 } }

        val session = app.repository.sessions.first().single()
        assertEquals("walk.gpx", session.importedFrom)
        // The two trksegs become segments 0 and 1 of one session.
        assertEquals(listOf(0, 0, 1), app.repository.fixes(session.id).first().map { it.segment })
        val places = app.waypoints.places.first()
        val hut = places.single.single()
        // The imported waypoint keeps the file name as its originalText and is marked IMPORTED.
        assertEquals(listOf("Hut", "walk.gpx", WaypointSource.IMPORTED.name), listOf(hut.name, hut.originalText, hut.source.name))
        assertEquals(setOf("Ridge", "walk"), places.routes.map { it.name }.toSet())
        // The unnamed route point is called Waypoint 1, while the named one keeps Top.
        assertEquals(listOf("Waypoint 1", "Top"), places.routes.single { it.name == "Ridge" }.stops.map { it.name })
    }

    @Test
    fun unrecognisedEmptyAndOversizedFilesAreRefused() {
        fun problem(state: ImportUiState) = (state.result as ImportResult.Failed).problem
        assertEquals(ImportProblem.NOT_RECOGNISED, problem(open("notes.txt", "shopping list")))
        assertEquals(ImportProblem.EMPTY, problem(open("empty.kml", "<kml><Document/></kml>")))
        // 20 MiB plus one byte is refused as TOO_LARGE.
        assertEquals(ImportProblem.TOO_LARGE, problem(open("huge.csv", "x".repeat(20 * 1024 * 1024 + 1))))
        // Confirming a failed result changes nothing; the refusal stays the state.
        viewModel.confirm()
        assertEquals(ImportProblem.TOO_LARGE, problem(viewModel.state.value!!))
    }
}
