package com.renvatix.gnsslogger.ui

import android.Manifest
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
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
import com.renvatix.gnsslogger.ServiceRunner
import com.renvatix.gnsslogger.resetProcessCaches
import com.renvatix.gnsslogger.simulateFix
import com.renvatix.gnsslogger.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<GnssLoggerApp>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(granted: Boolean = true) {
        resetProcessCaches()
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() = scenario.close()

    private fun shows(text: String, substring: Boolean = false) {
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun click(text: String) {
        // Buttons below the map may first need scrolling into view.
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** A long press on the map, at the given fraction of its size. */
    private fun longPress(x: Float, y: Float) {
        scenario.onActivity { activity ->
            fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            val map = find(activity.window.decorView)!!
            val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.width * x, map.height * y, 0)
            map.overlays.filterIsInstance<MapEventsOverlay>().single().onLongPress(event, map)
        }
    }

    @Test
    fun withoutPermissionTheScreenAsksForIt() {
        launch(granted = false)
        shows("Location access")
        shows("Allow location")
    }

    @Test
    fun theReadoutShowsAFixAndARecordingRunsFromStartToStop() {
        val service = ServiceRunner(app)
        launch()
        simulateFix(app, 48.137, 11.575, 4f)
        shows("Good fix, ±4 m")
        shows("48.137000° N, 11.575000° E")
        click("More details")
        shows("Horizontal accuracy")
        click("Fewer details")

        click("Start recording")
        service.deliverNext()
        shows("Recording · ", substring = true)
        simulateFix(app, 48.1371, 11.575, 4f)
        simulateFix(app, 48.1372, 11.575, 4f)
        shows("2 points", substring = true)
        click("Pause")
        service.deliverNext()
        shows("Paused")
        click("Resume")
        service.deliverNext()
        click("Stop recording")
        service.deliverNext()
        shows("Recording saved")
        shows("Start recording")
        assertEquals(listOf(2), runBlocking { app.repository.sessions.first().map { it.pointCount } })
    }

    @Test
    fun aDroppedPinIsSavedAndGuidedTo() {
        launch()
        simulateFix(app, 48.0, 11.0, 4f)
        shows("Good fix, ±4 m")
        longPress(0.25f, 0.25f)
        shows("Save this place")
        rule.onNodeWithText("Pin").performTextInput("Camp")
        click("Save and go")
        shows("To Camp")
        shows("bearing", substring = true)
        assertEquals(listOf("Camp"), runBlocking { app.waypoints.places.first().single.map { it.name } })
        click("Stop guidance")
        rule.waitUntil { app.navigator.guidance.value == null }
    }

    @Test
    fun aPlannedRouteIsSavedAndFollowedStopByStop() {
        launch()
        simulateFix(app, 48.0, 11.0, 4f)
        rule.onNodeWithContentDescription("Waypoints").performClick()
        click("Plan a route")
        shows("Planning a route")
        longPress(0.2f, 0.2f)
        longPress(0.8f, 0.8f)
        longPress(0.5f, 0.5f)
        rule.waitUntil { app.navigator.draft.value?.size == 3 }
        click("Undo")
        rule.waitUntil { app.navigator.draft.value?.size == 2 }
        click("Discard route")
        shows("The draft route's 2 stops are lost.")
        click("Cancel")
        click("Save")
        shows("Save route")
        rule.onNodeWithText("Route name").performTextInput("Loop")
        click("Save and follow")
        shows("To Waypoint 1, stop 1 of 2 on Loop")
        shows("to the end of the route", substring = true)
        click("Next stop")
        shows("To Waypoint 2, stop 2 of 2 on Loop")
        click("Previous stop")
        shows("To Waypoint 1, stop 1 of 2 on Loop")
        assertNull(app.navigator.draft.value)
        assertEquals(listOf("Loop"), runBlocking { app.waypoints.places.first().routes.map { it.name } })
    }

    @Test
    fun aChangedSettingIsStored() {
        launch()
        rule.onNodeWithContentDescription("Settings").performClick()
        click("Every 5 s")
        click("Keep every fix")
        rule.onNodeWithContentDescription("Back").performClick()
        shows("Start recording")
        assertEquals(5_000L, app.getSharedPreferences("settings", 0).getLong("fixIntervalMillis", 0))
        assertNull(app.settings.minAccuracyMeters.value)
    }

    @Test
    fun aPendingCrashReportIsSharedOrDismissed() {
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashLog.install(app)
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        launch()
        shows("Crash report")
        click("Share report")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        assertNull(CrashLog.pending(app))

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("again"))
        scenario.recreate()
        // The battery notice has a Dismiss button too.
        rule.onAllNodesWithText("Dismiss").filterToOne(hasAnyAncestor(isDialog())).performClick()
        assertNull(CrashLog.pending(app))
    }
}

