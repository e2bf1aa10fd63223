/*
 * Launches MainActivity under Robolectric and drives whole flows through Compose test helpers: the
 * permission prompt, the live readout and a recording from start to stop, dropping a pin and
 * guiding to it, planning and following a route, changing a setting, and a pending crash report.
 * Map input goes straight to the osmdroid MapView found in the view tree. Long presses are handed
 * to its MapEventsOverlay and taps to a Marker. Each test calls launch itself, and close ends the
 * scenario afterwards.
 */
package com.renvatix.gnsslogger.ui

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvatix.gnsslogger.CrashLog
import com.renvatix.gnsslogger.GnssLoggerApp
import com.renvatix.gnsslogger.click
import com.renvatix.gnsslogger.domain.Geo
import com.renvatix.gnsslogger.domain.LatLon
import com.renvatix.gnsslogger.shows
import com.renvatix.gnsslogger.ServiceRunner
import com.renvatix.gnsslogger.resetProcessCaches
import com.renvatix.gnsslogger.simulateFix
import com.renvatix.gnsslogger.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Tall enough that the map keeps room below the cards.
@Config(qualifiers = "w320dp-h800dp")
class MainScreenTest {
    /**
     * An empty compose rule launches no activity, so ActivityScenario can start MainActivity after
     * the caches are reset and the permissions granted.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<GnssLoggerApp>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(granted: Boolean = true) {
        // The caches are reset before granting and launching, so each activity starts from a clean
        // process state.
        resetProcessCaches()
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() = scenario.close()

    /** The main screen's map. */
    private fun map(): MapView {
        lateinit var map: MapView
        // Depth-first search of the window's view tree that returns the first MapView it finds.
        scenario.onActivity { activity ->
            fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            map = find(activity.window.decorView)!!
        }
        return map
    }

    /** A long press on the map, at the given fraction of its size. */
    private fun longPress(x: Float, y: Float) {
        // The DOWN event is placed at the given fraction of the map's size and handed straight to
        // onLongPress on the single MapEventsOverlay, with no gesture detection involved.
        map().let { map ->
            val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.width * x, map.height * y, 0)
            map.overlays.filterIsInstance<MapEventsOverlay>().single().onLongPress(event, map)
        }
    }

    @Test
    fun withoutPermissionTheScreenAsksForIt() {
        launch(granted = false)
        rule.shows("Location access")
        rule.shows("Allow location")
    }

    @Test
    fun theReadoutShowsAFixAndARecordingRunsFromStartToStop() {
        val service = ServiceRunner(app)
        launch()
        simulateFix(app, 48.137, 11.575, 4f)
        rule.shows("Good fix, ±4 m")
        rule.shows("48.137000° N, 11.575000° E")
        rule.waitForIdle()
        // The map must have centred within 5 m of the fix.
        assertTrue(map().mapCenter.let { Geo.distanceMeters(LatLon(it.latitude, it.longitude), LatLon(48.137, 11.575)) } < 5)
        rule.click("More details")
        rule.shows("Horizontal accuracy")
        rule.click("Fewer details")

        rule.click("Start recording")
        // Each button that sends a service command needs deliverNext, or the service never handles
        // it.
        service.deliverNext()
        // The status line continues after this text, so it is matched as a substring.
        rule.shows("Recording · ", substring = true)
        simulateFix(app, 48.1371, 11.575, 4f)
        simulateFix(app, 48.1372, 11.575, 4f)
        rule.shows("2 points", substring = true)
        rule.click("Pause")
        service.deliverNext()
        rule.shows("Paused")
        rule.click("Resume")
        service.deliverNext()
        rule.click("Stop recording")
        service.deliverNext()
        rule.shows("Recording saved")
        rule.shows("Start recording")
        // The two fixes end up in one saved session.
        assertEquals(listOf(2), runBlocking { app.repository.sessions.first().map { it.pointCount } })
    }

    @Test
    fun aDroppedPinIsSavedAndGuidedTo() {
        launch()
        simulateFix(app, 48.0, 11.0, 4f)
        rule.shows("Good fix, ±4 m")
        // A long press at the upper-left quarter opens the dialog for saving a place.
        longPress(0.25f, 0.25f)
        rule.shows("Save this place")
        rule.onNodeWithText("Pin").performTextInput("Camp")
        rule.click("Save and go")
        rule.shows("To Camp")
        rule.shows("bearing", substring = true)
        assertEquals(listOf("Camp"), runBlocking { app.waypoints.places.first().single.map { it.name } })
        rule.click("Stop guidance")
        // Guidance is cleared asynchronously, so the test waits for it.
        rule.waitUntil { app.navigator.guidance.value == null }
    }

    @Test
    fun aPlannedRouteIsSavedAndFollowedStopByStop() {
        launch()
        simulateFix(app, 48.0, 11.0, 4f)
        rule.onNodeWithContentDescription("Waypoints").performClick()
        rule.click("Plan a route")
        rule.shows("Planning a route")
        // In planning mode each long press adds a stop to the draft.
        longPress(0.2f, 0.2f)
        longPress(0.8f, 0.8f)
        longPress(0.5f, 0.5f)
        rule.waitUntil { app.navigator.draft.value?.size == 3 }
        rule.click("Undo")
        rule.waitUntil { app.navigator.draft.value?.size == 2 }
        rule.click("Discard route")
        // Discarding asks for confirmation and names the number of stops; Cancel keeps the draft.
        rule.shows("The draft route's 2 stops are lost.")
        rule.click("Cancel")
        rule.click("Save")
        rule.shows("Save route")
        rule.onNodeWithText("Route name").performTextInput("Loop")
        rule.click("Save and follow")
        // Stops placed on the map get Waypoint n names in order.
        rule.shows("To Waypoint 1, stop 1 of 2 on Loop")
        rule.shows("to the end of the route", substring = true)
        // A frame is drawn into an off-screen bitmap first; the tap is then placed at the stop's
        // pixel position from the map's projection.
        map().let { map ->
            map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
            val stop = map.overlays.filterIsInstance<Marker>().single { it.title == "Stop 2: Waypoint 2" }
            val at = map.projection.toPixels(stop.position, null)
            stop.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x.toFloat(), at.y.toFloat(), 0), map)
        }
        rule.shows("Go to")
        // A stop of a followed route offers Go to but not Delete.
        rule.onAllNodesWithText("Delete").assertCountEquals(0)
        rule.click("Close")
        rule.click("Next stop")
        rule.shows("To Waypoint 2, stop 2 of 2 on Loop")
        rule.click("Previous stop")
        rule.shows("To Waypoint 1, stop 1 of 2 on Loop")
        // Saving the route clears the draft.
        assertNull(app.navigator.draft.value)
        assertEquals(listOf("Loop"), runBlocking { app.waypoints.places.first().routes.map { it.name } })
    }

    @Test
    fun aChangedSettingIsStored() {
        launch()
        rule.onNodeWithContentDescription("Settings").performClick()
        // Every 5 s is stored as fixIntervalMillis of 5 000 in the settings preferences. Keep
        // every fix clears the minimum accuracy.
        rule.click("Every 5 s")
        rule.click("Keep every fix")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.shows("Start recording")
        assertEquals(5_000L, app.getSharedPreferences("settings", 0).getLong("fixIntervalMillis", 0))
        assertNull(app.settings.minAccuracyMeters.value)
    }

    @Test
    fun aPendingCrashReportIsSharedOrDismissed() {
        // The existing handler is saved and cleared so CrashLog installs over none. It is restored
        // at the end.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashLog.install(app)
        // Calling the installed handler directly writes a pending report without ending the test
        // process.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        launch()
        rule.shows("Crash report")
        // The report contains an App version line.
        assertTrue(CrashLog.pending(app)!!.readText().contains("App version: 1.0\n"))
        rule.click("Share report")
        // Sharing starts a chooser that wraps a text/plain send intent, and it clears the pending
        // report.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        assertNull(CrashLog.pending(app))

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("again"))
        // A second crash followed by recreating the activity brings the report dialog back.
        scenario.recreate()
        // The battery notice has a Dismiss button too.
        rule.onAllNodesWithText("Dismiss").filterToOne(hasAnyAncestor(isDialog())).performClick()
        // Dismissing also clears the pending report.
        assertNull(CrashLog.pending(app))
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }
}

