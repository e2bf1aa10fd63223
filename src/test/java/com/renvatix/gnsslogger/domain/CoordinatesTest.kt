/*
 * Feeds text through Coordinates.parse and parseLines. It checks the format and position read for
 * each notation, and the problem named for each kind of bad input. Two helpers cast the result to
 * Ok or Failed, so a result of the wrong kind fails the test.
 */
package com.renvatix.gnsslogger.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class CoordinatesTest {
    /**
     * A result that is not Ok fails the test with a ClassCastException; positions must match
     * within 1e-6 degrees.
     */
    private fun ok(text: String, latitude: Double, longitude: Double, format: CoordinateFormat) {
        val result = Coordinates.parse(text) as ParsedCoordinate.Ok
        assertEquals(text, format, result.format)
        assertEquals(text, latitude, result.position.latitude, 1e-6)
        assertEquals(text, longitude, result.position.longitude, 1e-6)
    }

    /**
     * Casts the same way, so a result that parses fails here.
     */
    private fun problem(text: String) = (Coordinates.parse(text) as ParsedCoordinate.Failed).problem

    @Test
    fun eachFormatIsRead() {
        ok("48.8566, 2.3522", 48.8566, 2.3522, CoordinateFormat.DECIMAL)
        // Letters pick the axis, whatever the order: E marks longitude and S negates latitude.
        ok("E 2.3522 S 48.8566", -48.8566, 2.3522, CoordinateFormat.DECIMAL)
        ok("lng 2.3522 lat −48.8566", -48.8566, 2.3522, CoordinateFormat.DECIMAL)
        // 48 + 30.6/60 = 48.51; W makes 2 + 15/60 negative, -2.25.
        ok("48° 30.6' N, 2° 15' W", 48.51, -2.25, CoordinateFormat.DEGREES_MINUTES)
        // 51 + 30/60 + 36/3600 = 51.51; 0 + 7/60 + 12/3600 = 0.12, west, so -0.12.
        ok("51°30'36\"N 0°7'12\"W", 51.51, -0.12, CoordinateFormat.DEGREES_MINUTES_SECONDS)
        ok("geo:48.2,16.3;u=35", 48.2, 16.3, CoordinateFormat.GEO_URI)
        // The position in q wins over the 0,0 before it.
        ok("geo:0,0?q=48.2,16.3(Home)", 48.2, 16.3, CoordinateFormat.GEO_URI)
        ok("https://www.openstreetmap.org/?mlat=48.5&mlon=2.5#map=15/1/1", 48.5, 2.5, CoordinateFormat.MAP_LINK)
        ok("https://maps.example.com/place/@-33.9,151.2,12z", -33.9, 151.2, CoordinateFormat.MAP_LINK)
        // GeoJSON puts longitude first; the third value is not part of the position.
        ok("[2.35, 48.85, 35]", 48.85, 2.35, CoordinateFormat.GEOJSON)
    }

    @Test
    fun eachProblemIsNamed() {
        assertEquals(CoordinateProblem.NOT_RECOGNISED, problem("somewhere nice"))
        // 61 minutes is reported as not recognised rather than out of range.
        assertEquals(CoordinateProblem.NOT_RECOGNISED, problem("48° 61' N 2° 15' E"))
        assertEquals(CoordinateProblem.GRID_REFERENCE, problem("TQ 30080 80628"))
        assertEquals(CoordinateProblem.GRID_REFERENCE, problem("33U 500000 5400000"))
        assertEquals(CoordinateProblem.LINK_WITHOUT_COORDINATES, problem("https://maps.example.com/place/Eiffel+Tower"))
        assertEquals(CoordinateProblem.LATITUDE_OUT_OF_RANGE, problem("N 91 E 200"))
        assertEquals(CoordinateProblem.LONGITUDE_OUT_OF_RANGE, problem("45, 181"))
        // 151.2 cannot be a latitude, but the pair is valid when swapped.
        assertEquals(CoordinateProblem.LOOKS_SWAPPED, problem("151.2, -33.9"))
        assertEquals(CoordinateProblem.SIGN_WITH_LETTER, problem("-0.184 S, 51.5 E"))
    }

    @Test
    fun linesKeepANameOnlyWhereTheWholeLineFails() {
        // Five lines give four results: the empty line gives none, and text is trimmed. Only
        // "Camp; 46.5 7.5" keeps a name, the part before the semicolon.
        val lines = Coordinates.parseLines("  12, 34\n\nCamp; 46.5 7.5\n,5,6\nnothing here")
        assertEquals(listOf(null, "Camp", null, null), lines.map { it.name })
        assertEquals(LatLon(12.0, 34.0), (lines[0].result as ParsedCoordinate.Ok).position)
        assertEquals(LatLon(46.5, 7.5), (lines[1].result as ParsedCoordinate.Ok).position)
        assertEquals(listOf("12, 34", "Camp; 46.5 7.5", ",5,6", "nothing here"), lines.map { it.text })
    }
}
