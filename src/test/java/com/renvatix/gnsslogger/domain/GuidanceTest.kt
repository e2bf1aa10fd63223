/*
 * Walks a three-stop route with Guidance, about 111 m between stops. It checks arrival and
 * advancing to the next stop, and that it stops at both ends of the route. It also checks distance
 * to the target and the remaining distance along the stops, plus Geo bearings and path length.
 */
package com.renvatix.gnsslogger.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GuidanceTest {
    private fun stop(id: Long, latitude: Double) =
        Waypoint(id = id, name = "s$id", latitude = latitude, longitude = 0.0, source = WaypointSource.MAP, createdAtMillis = 0)

    // Stops 0.001° of latitude apart: about 111 m.
    private val route = Guidance(listOf(stop(1, 0.0), stop(2, 0.001), stop(3, 0.002)), routeName = "r")

    @Test
    fun arrivalAdvancesToTheNextStopButNotPastTheLast() {
        // 0.0005° (about 56 m) is not an arrival, but 0.00005° (about 6 m) is, so the target
        // becomes stop 2.
        assertEquals(0, route.advancedBy(Fix(0, 0.0005, 0.0)).index)
        val second = route.advancedBy(Fix(0, 0.00005, 0.0))
        assertEquals(2L, second.target.id)
        val last = second.next()
        assertTrue(last.isLastStop())
        // At the last stop, neither arriving nor next moves on; at the first, previous stays at
        // index 0.
        assertEquals(last, last.advancedBy(Fix(0, 0.002, 0.0)))
        assertEquals(last, last.next())
        assertEquals(0, route.previous().index)
    }

    @Test
    fun remainingRunsToTheTargetThenAlongTheStopsAfterIt() {
        val here = LatLon(-0.001, 0.0)
        assertEquals(111.2, route.distanceMeters(here), 0.1)
        // 111.2 m to stop 1, then two legs of 111.2 m each, giving 333.6.
        assertEquals(333.6, route.remainingMeters(here), 0.2)
        assertEquals(222.4, route.next().remainingMeters(LatLon(0.0, 0.0)), 0.2)
        assertFalse(route.hasArrived(here))
        // About 11 m from stop 1 counts as arrived; 111 m does not.
        assertTrue(route.hasArrived(LatLon(0.0001, 0.0)))
    }

    @Test
    fun geoBearingsAndPaths() {
        assertEquals(90f, Geo.bearingDegrees(LatLon(0.0, 0.0), LatLon(0.0, 1.0)), 0.01f)
        assertEquals(270f, Geo.bearingDegrees(LatLon(0.0, 1.0), LatLon(0.0, 0.0)), 0.01f)
        assertEquals(0.0, Geo.pathMeters(listOf(LatLon(1.0, 1.0))), 0.0)
        // Without a routeName argument the name is null.
        assertNull(Guidance(listOf(stop(1, 0.0))).routeName)
    }
}
