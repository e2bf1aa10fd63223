/*
 * Drives the recordings list and a recording's detail screen under Robolectric, using data written
 * straight into the app repository. Before each test the default time zone is switched to UTC and
 * process caches are reset. One recorded session and two imported tracks are then stored, and only
 * after that is MainActivity launched and the Recordings tab opened. One test deletes two selected
 * entries through the confirmation dialog. The other checks the summary figures, answers each
 * save-file request with a cache file and reads back what was written.
 */
package com.renvatix.gnsslogger.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvatix.gnsslogger.GnssLoggerApp
import com.renvatix.gnsslogger.click
import com.renvatix.gnsslogger.domain.Fix
import com.renvatix.gnsslogger.resetProcessCaches
import com.renvatix.gnsslogger.shows
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<GnssLoggerApp>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Epoch milliseconds for 2023-11-14T22:13:20Z, which is the start time the detail screen shows
     * once the zone is UTC.
     */
    private val start = 1_700_000_000_000L

    /** A walk north at 1.1 m/s, a fix a second, with a pause between its two segments. */
    private val walk = List(40) { i ->
        val segment = if (i < 20) 0 else 1
        // Segment 1 is shifted by a 60 s pause, so fix 19 lands at start + 19 s, fix 20 at start +
        // 80 s and fix 39 at start + 99 s. This gives the 01:39 span, and 19 s per segment gives
        // the 00:38 of recorded time.
        val t = start + i * 1_000L + segment * 60_000L
        // Latitude grows by 0.00001°, about 1.11 m, per fix, and the 38 steps inside the two
        // segments come to about the 42 m the summary test expects.
        Fix(t, 48.0 + i * 0.00001, 11.0, altitude = 500.0 + i, horizontalAccuracy = 4f, speed = 1.1f, segment = segment)
    }

    @Before
    fun launch() {
        // The previous zone is kept so close() can restore it, and UTC makes the times on screen
        // match the UTC timestamps asserted below.
        zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        resetProcessCaches()
        // Stored before launch so the screen opens on a filled repository, and runBlocking makes
        // the suspend calls finish first.
        runBlocking { store() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithContentDescription("Recordings").performClick()
    }

    private suspend fun store() {
        val recorded = app.repository.startSession(start, batteryPercent = 90)
        walk.forEach { app.repository.addFix(recorded, it) }
        // Ending at the last fix's time with battery 80 gives the "90% → 80% (10% used)" line the
        // detail test checks.
        app.repository.finishSession(recorded, walk.last().timeMillis, 80, screenOnCount = 2, screenOnMillis = 50_000)
        // The imports are the first five and first three fixes, moved back one day and two days.
        // The five fixes span 4 s, which is shown as "00:04 · imported".
        app.repository.importTrack(walk.take(5).map { it.copy(timeMillis = it.timeMillis - 86_400_000) }, "old.gpx")
        app.repository.importTrack(walk.take(3).map { it.copy(timeMillis = it.timeMillis - 172_800_000) }, "older.gpx")
    }

    private lateinit var zone: TimeZone

    @After
    fun close() {
        scenario.close()
        TimeZone.setDefault(zone)
    }

    @Test
    fun selectedRecordingsAreDeletedAfterConfirming() = runBlocking {
        rule.shows("5 points · 00:04 · imported")
        rule.shows("40 points · 01:39")
        // Toggles 1 and 2 are ticked, and the final assertion that only the non-imported session
        // survives shows they belong to the two imports.
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.onAllNodes(isToggleable())[2].performClick()
        rule.shows("2 selected")
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.shows("Delete 2 recordings?")
        // The toolbar icon and the dialog's button both carry the description "Delete", so the one
        // inside a dialog is picked to confirm.
        rule.onAllNodesWithContentDescription("Delete").filterToOne(hasAnyAncestor(isDialog())).performClick()
        rule.shows("Recordings")
        // Deletion completes asynchronously, so the repository is polled for up to 5 s until one
        // session is left.
        rule.waitUntil(5_000) { runBlocking { app.repository.sessions.first().size == 1 } }
        assertEquals(listOf(null), app.repository.sessions.first().map { it.importedFrom })
    }

    @Test
    fun aRecordingShowsItsFiguresAndExportsInEachFormat() {
        rule.click("40 points · 01:39")
        rule.shows("40 points, 22:13:20 – 22:14:59")
        rule.shows("Battery 90% → 80% (10% used)")
        rule.shows("2 segments, 00:38 recorded")
        rule.shows("Distance")
        rule.shows("42 m")
        rule.click("Charts")
        rule.shows("Speed (km/h) against gradient")
        rule.click("Points")
        rule.onAllNodesWithText("48.000000")[0].performClick()
        rule.shows("Point 1")
        rule.click("OK")
        rule.click("Summary")

        rule.click("Export")
        // Each pair is a format's name and a fragment its file must contain. The CSV fragment is
        // the 40th point stamped 22:14:59Z, the last fix's time.
        listOf("GPX" to "<trkseg>", "GeoJSON" to "\"MultiLineString\"", "KML" to "<Placemark>", "CSV" to "40,2023-11-14T22:14:59Z").forEachIndexed { index, (name, expected) ->
            if (index > 0) rule.click("Export")
            // Picks the Save button at the same index as the format in the list above.
            rule.onAllNodesWithText("Save")[index].performScrollTo().performClick()
            val file = File(app.cacheDir, "saved-$index")
            rule.waitForIdle()
            // The save-file request is answered the way the system picker would answer it, with a
            // cache-directory file as the chosen document.
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            // Cleared so that later checks of started activities, such as the share check, see
            // nothing left over from the save flow.
            shadowOf(app).clearNextStartedActivities()
            // The file is written after the result arrives, so a non-empty file is awaited before
            // it is read.
            rule.waitUntil(5_000) { file.exists() && file.length() > 0 }
            assertTrue(name, expected in file.readText())
        }

        rule.click("Export")
        rule.onAllNodesWithText("Share")[0].performClick()
        // Sharing starts a chooser asynchronously, and its wrapped intent must carry the GPX type.
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("application/gpx+xml", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
    }
}
