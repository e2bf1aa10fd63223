/*
 * Checks that legacy CSV logs are read with local times converted through the given zone, and that
 * malformed rows are skipped without failing the whole parse.
 */
package com.renvatix.gnsslogger.domain

import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LogCsvTest {
    @Test
    fun legacyRowsAreReadInTheGivenZoneAndBadRowsSkipped() {
        // Rows 2, 3 and 4 must be dropped: row 2 stops after the longitude, row 3 has a
        // non-numeric latitude, and row 4 has a time without a date. Row 5 lacks its last two
        // columns but is still kept.
        val text = "No,Time,Lat,Lon,Alt,Speed,Bearing,MSL,VAcc\n" +
            "1,2024-01-01 12:00:00,48.0,11.0,500.5,2.0,0,450.0,4.0\n" +
            "2,2024-01-01 12:00:01,48.0,11.0\n" +
            "3,2024-01-01 12:00:02,north,11.0,1,1,1\n" +
            "4,12:00:03,48.0,11.0,1,1,1\n" +
            "5,2024-01-01 12:00:04,48.1,11.1,,,45\n"
        val fixes = LogCsv.parseLegacy(text, ZoneId.of("Europe/Berlin"))
        // Berlin is UTC+1 in January, so 12:00:00 local becomes 11:00:00 UTC, which is
        // 1_704_106_800_000 ms.
        assertEquals(listOf(1_704_106_800_000L, 1_704_106_804_000L), fixes.map { it.timeMillis })
        val first = fixes[0]
        assertEquals(listOf(500.5, 450.0), listOf(first.altitude, first.mslAltitude))
        assertEquals(4f, first.verticalAccuracy)
        // A bearing column of 0 is expected to read back as null, while row 5's 45 is kept.
        assertNull(first.bearing)
        assertEquals(45f, fixes[1].bearing)
        assertNull(fixes[1].altitude)
        assertNull(fixes[1].mslAltitude)
    }
}
