/*
 * Exercises the small recording rules on plain values with no Android runtime. These are when a
 * fix counts as settled, the minimum-accuracy filter, screen-on bookkeeping, the trailing pressure
 * average, and how tracks split into segments with their interval and recorded-time sums.
 */
package com.renvatix.gnsslogger.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordingRulesTest {
    /**
     * Only time, accuracy and segment vary; the position stays at 0,0, so no rule under test
     * depends on coordinates.
     */
    private fun fix(time: Long, accuracy: Float? = null, segment: Int = 0) =
        Fix(time, 0.0, 0.0, horizontalAccuracy = accuracy, segment = segment)

    @Test
    fun aFixSettlesWhenGoodOrOnceTheWaitIsOver() {
        // A 10 m accuracy settles at once and 10.5 m does not. With poor or unknown accuracy, the
        // fix settles only once 30 000 ms have passed since its time.
        assertTrue(fix(0, 10f).hasSettled(0))
        assertFalse(fix(0, 10.5f).hasSettled(29_999))
        assertFalse(fix(0).hasSettled(29_999))
        assertTrue(fix(0).hasSettled(30_000))
    }

    @Test
    fun theAccuracyFilterRefusesUnknownAccuracyOnlyWhenALimitIsSet() {
        // With no limit every fix passes. Once a 20 m limit is set, unknown accuracy fails and
        // exactly 20 m still passes.
        assertTrue(fix(0).meetsAccuracy(null))
        assertFalse(fix(0).meetsAccuracy(20f))
        assertTrue(fix(0, 20f).meetsAccuracy(20f))
        assertFalse(fix(0, 20.1f).meetsAccuracy(20f))
    }

    @Test
    fun screenUseCountsOnPeriodsAndTheirTime() {
        val use = ScreenUse(on = true, sinceMillis = 0)
        // Repeated calls in the same state are ignored, and the initial on state counts as a
        // period. On from 0 to 1 000 and from 10 000 to 13 000 gives 2 periods and 1 000 + 3 000 =
        // 4 000 ms.
        use.screenOff(1_000)
        use.screenOff(5_000)
        use.screenOn(10_000)
        use.screenOn(11_000)
        assertEquals(2, use.count)
        assertEquals(4_000, use.onMillis(13_000))
        assertEquals(0, ScreenUse(on = false, sinceMillis = 0).count)
    }

    @Test
    fun pressureIsAveragedOverTheTrailingWindow() {
        val window = PressureWindow()
        assertNull(window.average(0))
        // A reading 3 000 ms old still counts in the average, but one 4 000 ms old no longer does.
        // So at 5 000 only 1010 and 1020 remain, and at 9 000 nothing does.
        window.add(1_000, 1000f)
        window.add(4_000, 1010f)
        assertEquals(1005f, window.average(4_000)!!, 0.001f)
        window.add(5_000, 1020f)
        assertEquals(1015f, window.average(5_000)!!, 0.001f)
        assertNull(window.average(9_000))
    }

    @Test
    fun segmentsSplitAtEachChangeAndIntervalsSkipTheGaps() {
        val fixes = listOf(fix(0), fix(1_000), fix(61_000, segment = 1), fix(63_000, segment = 1), fix(64_000))
        // A return to segment 0 after segment 1 starts a third piece. Intervals are taken only
        // inside segments: 1 000 and 2 000 give a mean of 1 500 and a total of 3 000, and one fix
        // per segment gives null.
        assertEquals(listOf(2, 2, 1), Track.segments(fixes).map { it.size })
        assertEquals(1_500L, Track.meanIntervalMillis(fixes))
        assertEquals(3_000L, Track.recordedMillis(fixes))
        assertNull(Track.meanIntervalMillis(listOf(fix(0), fix(5_000, segment = 1))))
    }
}
