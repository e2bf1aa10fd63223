/*
 * Checks the rules behind the main screen's state: when a fix goes stale, how mainUiState combines
 * a fix, a recording, guidance and a track at one clock value, and the battery text. Robolectric
 * supplies the app's resources so the English strings can be compared.
 */
package com.renvatix.gnsslogger.ui

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.renvatix.gnsslogger.domain.Fix
import com.renvatix.gnsslogger.domain.FixStatus
import com.renvatix.gnsslogger.domain.Guidance
import com.renvatix.gnsslogger.domain.Waypoint
import com.renvatix.gnsslogger.domain.WaypointSource
import com.renvatix.gnsslogger.domain.fixStatus
import com.renvatix.gnsslogger.location.Recording
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainRulesTest {
    private val resources = ApplicationProvider.getApplicationContext<Context>().resources
    /**
     * An 8 m fix received at 10 000 ms; the tests move the clock around that moment.
     */
    private val fix = Fix(0, 0.0, 0.0, horizontalAccuracy = 8f, receivedAtMillis = 10_000)

    @Test
    fun fixStatusGoesStaleAfterThreeIntervalsButNotBeforeFiveSeconds() {
        // A fix goes stale after three intervals, but never before 5 000 ms: 1 000 gives 5 000 and
        // 15 000 gives 45 000.
        assertEquals(5_000L, FixStatus.staleAfterMillis(1_000))
        assertEquals(45_000L, FixStatus.staleAfterMillis(15_000))
        assertEquals(FixStatus.Waiting, fixStatus(null, 0))
        // At 15 000 the fix is exactly 5 000 ms old and still good. One millisecond later it is
        // stale, reported in whole seconds.
        assertEquals(FixStatus.Good(8f), fixStatus(fix, 15_000))
        assertEquals(FixStatus.Stale(5), fixStatus(fix, 15_001))
        // Unknown accuracy makes a fresh fix Poor.
        assertEquals(FixStatus.Poor(null), fixStatus(fix.copy(horizontalAccuracy = null), 10_000))
        assertEquals("No new fix for 5 s", fixStatusText(resources, FixStatus.Stale(5)))
        assertEquals("Poor fix, accuracy unknown", fixStatusText(resources, FixStatus.Poor(null)))
    }

    @Test
    fun theMainStateShowsTheRecordingAndTheGuidanceFromOneClock() {
        val stops = listOf(0.0, 0.001).mapIndexed { i, latitude ->
            Waypoint(id = i + 1L, name = "s$i", latitude = latitude, longitude = 0.0, source = WaypointSource.MAP, createdAtMillis = 0)
        }
        // Elapsed time is now minus the start, 70 000 − 4 000 = 66 000. Settling comes out false
        // even though the Recording passed in says true.
        val state = mainUiState(
            true, true, fix, null, Recording(1, 4_000, paused = true, settling = true), 7, null, 70_000,
            guidance = Guidance(stops, "r"), track = listOf(fix), fixIntervalMillis = 30_000,
        )
        assertEquals(RecordingUi(pointCount = 7, elapsedMillis = 66_000, paused = true, settling = false), state.recording)
        // A minute old, but a 30 s interval allows 90 s.
        assertEquals(FixStatus.Good(8f), state.fixStatus)
        // Without the 30 s interval the default applies, so the same 60 s old fix is stale.
        assertEquals(FixStatus.Stale(60), mainUiState(true, true, fix, null, null, 0, null, 70_000).fixStatus)
        val guidance = state.guidance!!
        // The fix lies on the first stop, so its distance is 0 and it counts as arrived. 111.2 m
        // remain: the 0.001° of latitude to the second stop.
        assertEquals(0.0, guidance.distanceMeters!!, 0.0)
        assertEquals(111.2, guidance.remainingMeters!!, 0.1)
        assertEquals(true, guidance.arrived)
        assertEquals("Arrived (0 m)", guidanceDistanceText(resources, guidance))
        // After next() the last stop is the target, and nothing remains beyond it.
        assertNull(mainUiState(true, true, fix, null, null, 0, null, 0, guidance = Guidance(stops, "r").next()).guidance!!.remainingMeters)
        // With no recording the track is empty, even though one is passed in.
        assertEquals(emptyList<Fix>(), mainUiState(true, true, fix, null, null, 0, null, 0, track = listOf(fix)).track)
        val noFix = mainUiState(true, true, null, null, null, 0, null, 0, guidance = Guidance(stops))
        // Without a fix, guidance carries no distances and the text says it is waiting.
        assertEquals(GuidanceUi(Guidance(stops)), noFix.guidance)
        assertEquals("Waiting for a fix", guidanceDistanceText(resources, noFix.guidance!!))
        assertEquals("111 m, bearing 0° N", guidanceDistanceText(resources, GuidanceUi(Guidance(stops), 111.2, 0f, null, false)))
    }

    @Test
    fun batteryTextSaysWhatWasUsedOnlyWhenTheLevelFell() {
        // A falling level shows what was used; a rise says none was used, and an unknown end level
        // gives no text.
        assertEquals("Battery 80% → 65% (15% used)", batteryText(resources, 80, 65))
        assertEquals("Battery 80% → 90%, none used", batteryText(resources, 80, 90))
        assertNull(batteryText(resources, 80, null))
    }
}
