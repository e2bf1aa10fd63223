/*
 * Checks the exports, the CSV round trip, track statistics, barometric levelling, battery advice
 * and the display formats against small hand-built fixes. The shared legs list has two fixes in
 * segment 0 and one in segment 1, so each export must split legs. Several of its fields are null,
 * so exports must also cope with gaps.
 */
package com.renvatix.gnsslogger.domain

import com.renvatix.gnsslogger.ui.ticks
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackRulesTest {
    private val legs = listOf(
        Fix(0, 1.0, 2.0, altitude = 10.0, mslAltitude = 8.0, speed = 1f),
        Fix(1_000, 1.5, 2.5, speed = null),
        Fix(5_000, 3.0, 4.0, altitude = 30.0, segment = 1),
    )

    @Test
    fun exportsSplitLegsKeepArraysParallelAndEscapeNames() {
        val gpx = TrackExport.gpx(legs, "a<b & \"c\"")
        // Two legs give two trkseg elements, and the name's <, & and quotes are escaped. The GPX
        // ele comes from mslAltitude, 8.0, not altitude, 10.0, and time 0 is written as
        // 1970-01-01T00:00:00Z.
        assertEquals(2, Regex("<trkseg>").findAll(gpx).count())
        assertTrue("<name>a&lt;b &amp; &quot;c&quot;</name>" in gpx)
        assertTrue("<trkpt lat=\"1.0\" lon=\"2.0\"><ele>8.0</ele><time>1970-01-01T00:00:00Z</time></trkpt>" in gpx)
        // The one-fix leg drops out of GeoJSON; the remaining leg keeps flat, parallel arrays with nulls.
        val json = TrackExport.geoJson(legs, "x\ny")
        // Coordinates are longitude, latitude and altitude. The second point has no altitude, so
        // its array holds just two numbers.
        assertTrue(json, "{\"type\":\"LineString\",\"coordinates\":[[2.0,1.0,10.0],[2.5,1.5]]}" in json)
        assertTrue(json, "\"speeds\":[1.0,null]" in json && "\"mslAltitudes\":[8.0,null]" in json)
        assertTrue(json, "\"name\":\"x\\u000ay\"" in json && "bearings" !in json)
        // With only a one-fix leg there is no line left, so geometry is null.
        assertTrue(TrackExport.geoJson(legs.take(1), "x").startsWith("{\"type\":\"Feature\",\n\"geometry\":null"))
        val kml = TrackExport.kml(legs, "t")
        // KML names legs with a 1-based index and writes lon,lat,alt, so the third fix reads
        // 4.0,3.0,30.0.
        assertTrue(kml, "<name>t (2)</name>" in kml && "4.0,3.0,30.0" in kml)
    }

    @Test
    fun csvExportReadsBackAndToleratesShortRows() {
        val csv = LogCsv.export(legs)
        // In the first row msl 8.0 precedes altitude 10.0, and every missing value is an empty
        // field.
        assertTrue(csv.startsWith(LogCsv.HEADER + "\n1,1970-01-01T00:00:00Z,1.0,2.0,8.0,10.0,,,1.0,,1,\n"))
        // CRLF line ends must parse to the same fixes.
        assertEquals(legs, LogCsv.parse(csv.replace("\n", "\r\n")))
        // A row whose trailing fields are all empty still parses. The line 'bad' and the row with
        // an unparseable time are skipped.
        assertEquals(
            listOf(Fix(0, 1.0, 2.0)),
            LogCsv.parse("No,Time (UTC),Latitude,Longitude,x\n1,1970-01-01T00:00:00Z,1,2,,,,,,\nbad\n2,yesterday,1,2,,,,,,\n"),
        )
        // A header in another format with no rows gives null, not an empty list.
        assertNull(LogCsv.parse("time,lat,lon\n"))
    }

    @Test
    fun statisticsCountMovingDistanceClimbWithHysteresisAndGradients() {
        // 0.0001° of latitude is 11.1 m; at 11.1 m/s each second moves, the last three stand.
        val heights = listOf(100.0, 102.0, 104.0, 102.0, 98.0, 98.0, 98.0, 98.0, 98.0, 98.0)
        // Fixes are 20 s apart. Latitude grows 0.0001° for six steps, about 66.7 m, and then
        // stops. Speed is 11.1 m/s up to fix 6, giving 6 × 20 000 = 120 000 ms of moving time.
        // Heights rise 4 m and then fall 6 m.
        val fixes = heights.mapIndexed { i, h ->
            Fix(i * 20_000L, i.coerceAtMost(6) * 0.0001, 0.0, altitude = h, speed = if (i <= 6) 11.1f else 0f)
        }
        val stats = TrackStatistics.of(fixes)
        assertEquals(66.7, stats.distanceMeters, 0.1)
        assertEquals(120_000L, stats.movingMillis)
        assertEquals(4.0, stats.ascentMeters!!, 0.0)
        assertEquals(6.0, stats.descentMeters!!, 0.0)
        assertEquals(listOf(0.0, 33.4), stats.stretches.map { Math.round(it.startMeters * 10) / 10.0 })
        assertEquals(-2.0 / 66.7, stats.stretches.first().gradient!!, 0.001)
        // When every height is missing, ascent is null rather than zero.
        assertNull(TrackStatistics.of(fixes.map { it.copy(altitude = null) }).ascentMeters)
        // Without the first height, 102 becomes the reference and the drop to 98 still counts.
        assertEquals(4.0, TrackStatistics.of(listOf(fixes[0].copy(altitude = null)) + fixes.drop(1)).descentMeters!!, 0.0)
        // An empty list yields the default TrackStats.
        assertEquals(TrackStats(), TrackStatistics.of(emptyList()))
    }

    @Test
    fun barometricHeightsAreLevelledAgainstGps() {
        // 1000 hPa maps to about 110.9 m.
        assertEquals(110.9, Barometer.altitudeMeters(1000.0), 0.1)
        val segment = listOf(
            Fix(0, 0.0, 0.0, mslAltitude = 200.0, pressureHpa = 1000f),
            Fix(1_000, 0.0, 0.0, mslAltitude = 210.0, pressureHpa = 1000f),
            Fix(2_000, 0.0, 0.0, pressureHpa = 999f),
            Fix(3_000, 0.0, 0.0, mslAltitude = 205.0),
        )
        // The two fixes with both GPS height and pressure average 205 m at 1000 hPa, so 1000 hPa
        // is levelled to 205. Fix 2 is offset by its pressure difference, and fix 3, with no
        // pressure, gets null. A single fix gives null for the whole segment.
        val heights = Barometer.heights(segment)!!
        assertEquals(205.0, heights[0]!!, 0.01)
        assertEquals(205.0 + Barometer.altitudeMeters(999.0) - Barometer.altitudeMeters(1000.0), heights[2]!!, 0.01)
        assertNull(heights[3])
        assertNull(Barometer.heights(segment.take(1)))
    }

    @Test
    fun batteryAdviceNeedsEnoughTimeAndHeavyDrainForTheIntervalHint() {
        val hour = 3_600_000L
        // 80% to 70% over 2 h is 5% per hour, and 1 800 000 ms of screen time out of 7 200 000 is
        // a share of 0.25.
        val heavy = BatteryAdvice.report(80, 70, 2 * hour, 1_800_000, 1_000)
        assertEquals(5.0, heavy.percentPerHour!!, 0.0)
        assertEquals(0.25, heavy.screenOnShare!!, 0.0)
        assertEquals(listOf(BatterySuggestion.SCREEN, BatterySuggestion.FIX_INTERVAL), heavy.suggestions)
        // With no screen time and 5 000 as the last argument, no suggestion is made.
        assertEquals(emptyList<BatterySuggestion>(), BatteryAdvice.report(80, 70, 2 * hour, 0, 5_000).suggestions)
        // A level that rose gives no drain rate, and so does a span of 9 minutes.
        assertNull(BatteryAdvice.report(80, 85, 2 * hour, null, null).percentPerHour)
        assertNull(BatteryAdvice.report(80, 70, 9 * 60_000, null, null).percentPerHour)
        // 5 000 ms of screen time in a 1 000 ms span is capped at a share of 1.0.
        assertEquals(1.0, BatteryAdvice.report(null, null, 1_000, 5_000, null).screenOnShare!!, 0.0)
    }

    @Test
    fun displayFormatsAndChartTicks() {
        // Below 1 km distances show whole metres, with two decimals at 1.5 km and one at 12.3 km;
        // null shows as a dash.
        assertEquals(listOf("999 m", "1.50 km", "12.3 km", "–"), listOf(999.0, 1_500.0, 12_345.0, null).map(Display::distance))
        assertEquals("48.000000° S, 2.500000° W", Display.position(-48.0, -2.5))
        // 350° rounds to N and −90° is normalised to W.
        assertEquals(listOf("N", "N", "W", "NW"), listOf(0f, 350f, -90f, 315f).map(Display::compassPoint))
        assertEquals("+5%", Display.gradient(0.05))
        // Over an hour the format is h:mm:ss; a negative duration shows 00:00.
        assertEquals(listOf("1:02:05", "00:00"), listOf(3_725_000L, -5L).map(Display::duration))
        assertEquals("12:00:00", Display.time(43_200_000, ZoneOffset.UTC))
        assertEquals("±5 m", Display.accuracy(4.6f))
        // Ticks cover the data on round steps: 0 to 37 gives steps of 10 up to 40, and −1.5 to 2.5
        // gives steps of 1. A single value 5.0 gets a half-unit span.
        assertEquals(listOf(0.0, 10.0, 20.0, 30.0, 40.0), ticks(listOf(0.0, 37.0)))
        assertEquals(listOf(-2.0, -1.0, 0.0, 1.0, 2.0, 3.0), ticks(listOf(-1.5, 2.5)))
        assertEquals(listOf(5.0, 5.5, 6.0), ticks(listOf(5.0)))
    }
}
