/*
 * Exercises the waypoints screen under Robolectric, with fine-location permission granted and a
 * simulated fix at 46.0, 7.0 given after launch, before the screen is opened. One test pastes
 * coordinate lines and saves the recognised ones as a named route. It then reorders the route,
 * follows it and deletes it, and checks that the repository holds no routes. The other test saves
 * the current position under a name and reads back the GPX shared through the chooser.
 */
package com.renvatix.gnsslogger.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvatix.gnsslogger.GnssLoggerApp
import com.renvatix.gnsslogger.click
import com.renvatix.gnsslogger.shows
import com.renvatix.gnsslogger.resetProcessCaches
import com.renvatix.gnsslogger.simulateFix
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
class WaypointsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<GnssLoggerApp>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun launch() {
        resetProcessCaches()
        // Granted before launch so the activity starts with location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        simulateFix(app, 46.0, 7.0, 4f)
        rule.onNodeWithContentDescription("Waypoints").performClick()
    }

    @After
    fun close() = scenario.close()

    @Test
    fun pastedLinesBecomeARouteThatIsReorderedFollowedAndDeleted() {
        rule.shows("No saved places yet.")
        rule.click("Paste")
        // Three lines are pasted: a name with comma-separated decimal degrees, and a name after a
        // semicolon with degrees and minutes (46° 24' = 46.4°, 7° 48' = 7.8°). The third line
        // matches no format.
        rule.onNodeWithText("Coordinates, one per line").performTextInput("Summit, 46.5, 7.9\nLake; 46° 24' N 7° 48' E\nnonsense")
        rule.shows("Summit: Read as decimal degrees: 46.500000° N, 7.900000° E")
        rule.shows("Lake: Read as degrees and minutes: 46.400000° N, 7.800000° E")
        rule.shows("Not recognised as a position.")
        rule.click("Save as a route")
        rule.onNodeWithText("Route name").performTextInput("Tour")
        rule.click("Save")
        rule.shows("1. Summit")
        // Only the two recognised lines become stops, hence "2 stops".
        rule.shows("2 stops · ", substring = true)

        // The first stop's Move down swaps Summit and Lake, so Lake becomes stop 1 and is the
        // first target when following.
        rule.onAllNodesWithContentDescription("Move down")[0].performClick()
        rule.shows("1. Lake")
        rule.shows("2. Summit")
        rule.click("Follow")
        rule.shows("To Lake, stop 1 of 2 on Tour")

        // Returns to the waypoints screen to reach the delete control after following the route.
        rule.onNodeWithContentDescription("Waypoints").performClick()
        rule.onNodeWithContentDescription("Delete route").performClick()
        rule.shows("Delete route?")
        rule.click("Delete")
        rule.shows("No saved places yet.")
        // The route must be gone from the repository's routes, not only from the screen.
        assertEquals(emptyList<Any>(), runBlocking { app.waypoints.places.first().routes })
    }

    @Test
    fun theCurrentPositionIsSavedAndExported() {
        // A fresh fix once the screen is up, so the position is not stale however long it took to open.
        rule.shows("Save position")
        simulateFix(app, 46.0, 7.0, 4f)
        rule.click("Save position")
        rule.shows("Save current position")
        rule.onNodeWithText("Name (blank for a default)").performTextInput("Here")
        rule.click("Save")
        rule.shows("Here")
        // Saved at the current fix, the place is 0 m away, and its bearing reads 0° N.
        rule.shows("0 m, 0° N from here")

        rule.onNodeWithContentDescription("Export waypoints").performClick()
        // Export starts a share chooser asynchronously, so the test waits up to 5 s for it.
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/gpx+xml", send.type)
        // The GPX is read back through the stream URI carried by the share intent, and it must
        // hold the saved name at 46.0, 7.0.
        val gpx = app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!
            .use { it.readBytes().decodeToString() }
        assertTrue(gpx, "<wpt lat=\"46.0\" lon=\"7.0\"><name>Here</name></wpt>" in gpx)
    }
}
