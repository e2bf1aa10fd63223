/*
 * Converts Fix lists to and from CSV text. export writes HEADER and then one line per fix, and
 * parse reads that layout back. parseLegacy reads an older layout whose local times are resolved
 * in a zone the caller supplies. Missing optional values travel as empty cells and come back as
 * null.
 */
package com.renvatix.gnsslogger.domain

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/** Reads and writes the CSV a user gets when exporting a recorded track. */
object LogCsv {

    const val HEADER =
        "No,Time (UTC),Latitude,Longitude,Altitude MSL (m),Altitude WGS84 (m)," +
                "Horizontal Accuracy (m),Vertical Accuracy (m),Speed (m/s)," +
                "Bearing (deg),Segment,Pressure (hPa)"

    private const val HEADER_START = "No,Time (UTC),Latitude,Longitude,"
    /**
     * Cells a row must have before it is parsed; the Segment and Pressure columns after these are
     * optional, so shorter rows still load.
     */
    private const val EXPORT_COLUMN_COUNT = 10
    private const val LEGACY_COLUMN_COUNT = 7

    fun export(fixes: List<Fix>): String = buildString {
        append(HEADER).append('\n')
        fixes.forEachIndexed { index, fix ->
            val time = Instant.ofEpochMilli(fix.timeMillis)
            // Nulls become empty cells, and numbering and segment shift to one-based, so the third
            // fix in segment 0 writes No 3 and Segment 1.
            val line = listOf(
                index + 1, time, fix.latitude, fix.longitude,
                fix.mslAltitude ?: "", fix.altitude ?: "",
                fix.horizontalAccuracy ?: "", fix.verticalAccuracy ?: "",
                fix.speed ?: "", fix.bearing ?: "",
                fix.segment + 1, fix.pressureHpa ?: ""
            )
            append(line.joinToString(",")).append('\n')
        }
    }

    /** Parses an exported file, or returns null when the header is not ours. */
    fun parse(content: String): List<Fix>? {
        // Lines are trimmed and blank ones dropped, so blank lines such as a trailing newline
        // produce no rows.
        val rows = content.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        val header = rows.firstOrNull() ?: return null
        // Only the first four column names are compared, so headers that differ after Longitude
        // are still accepted.
        if (!header.startsWith(HEADER_START)) return null
        return rows.drop(1).mapNotNull(::parseExportRow)
    }

    private fun parseExportRow(row: String): Fix? {
        val cells = row.split(",")
        if (cells.size < EXPORT_COLUMN_COUNT) return null
        // The time cell is the ISO-8601 instant that export writes; a time that cannot be parsed
        // skips the row.
        val time = try { Instant.parse(cells[1]).toEpochMilli() }
        catch (e: DateTimeParseException) { return null }
        // An absent Segment cell defaults to 1 and is stored as segment 0. Latitude and longitude
        // are required, and other cells become null when empty or malformed.
        return Fix(
            timeMillis = time,
            latitude = cells[2].toDoubleOrNull() ?: return null,
            longitude = cells[3].toDoubleOrNull() ?: return null,
            altitude = cells[5].toDoubleOrNull(),
            mslAltitude = cells[4].toDoubleOrNull(),
            horizontalAccuracy = cells[6].toFloatOrNull(),
            verticalAccuracy = cells[7].toFloatOrNull(),
            speed = cells[8].toFloatOrNull(),
            bearing = cells[9].toFloatOrNull(),
            segment = (cells.getOrNull(10)?.toIntOrNull() ?: 1) - 1,
            pressureHpa = cells.getOrNull(11)?.toFloatOrNull(),
        )
    }

    /** Reads CSVs written in the legacy log format, skipping its header row. */
    fun parseLegacy(content: String, zone: ZoneId): List<Fix> = content.lineSequence()
        .drop(1)
        .map { it.split(",") }
        .mapNotNull { cells -> legacyFix(cells, zone) }
        .toList()

    private val legacyTime: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private fun legacyFix(cells: List<String>, zone: ZoneId): Fix? {
        if (cells.size < LEGACY_COLUMN_COUNT) return null
        val time = try {
            // Legacy times carry no zone, so they are read as local time in the given zone before
            // conversion to epoch millis.
            LocalDateTime.parse(cells[1], legacyTime)
                .atZone(zone).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) { return null }
        // Legacy columns are time 1, position 2–3, altitude 4, speed 5 and bearing 6, with MSL
        // altitude and vertical accuracy optional at 7 and 8.
        return Fix(
            timeMillis = time,
            latitude = cells[2].toDoubleOrNull() ?: return null,
            longitude = cells[3].toDoubleOrNull() ?: return null,
            altitude = cells[4].toDoubleOrNull(),
            mslAltitude = cells.getOrNull(7)?.toDoubleOrNull(),
            verticalAccuracy = cells.getOrNull(8)?.toFloatOrNull(),
            speed = cells[5].toFloatOrNull(),
            // A bearing of exactly zero means "no bearing" in the legacy format
            bearing = cells[6].toFloatOrNull()?.takeIf { it != 0f },
        )
    }
}
