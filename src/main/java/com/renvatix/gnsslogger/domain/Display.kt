/*
 * Turns raw fix values into display strings. Every number is formatted with Locale.US, so the
 * decimal separator is always a dot. A null input reads as MISSING.
 */
package com.renvatix.gnsslogger.domain

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/** Presentation formatting shared by the notification and the in-app screens. */
object Display {

    const val MISSING = "–"

    private val time: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    private val dateTime: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun coordinate(degrees: Double): String = "%.6f°".format(Locale.US, degrees)

    /** Hemispheric coordinate pair in decimal degrees. */
    fun position(latitude: Double, longitude: Double): String {
        val ns = if (latitude < 0) "S" else "N"
        val ew = if (longitude < 0) "W" else "E"
        return "${coordinate(abs(latitude))} $ns, ${coordinate(abs(longitude))} $ew"
    }

    /** Picks metres or kilometres, with precision scaled to the magnitude. */
    fun distance(meters: Double?): String = when {
        meters == null -> MISSING
        // Below 1,000 m the value shows in whole metres, so 950 gives "950 m". Below 10 km it
        // shows two decimals (5,000 gives "5.00 km"), and above that one decimal (12,345 gives
        // "12.3 km").
        meters < 1_000 -> number(meters, 0, " m")
        meters < 10_000 -> number(meters / 1_000, 2, " km")
        else -> number(meters / 1_000, 1, " km")
    }

    fun meters(value: Number?, decimals: Int = 0): String = number(value, decimals, " m")

    fun accuracy(value: Number?): String = number(value, 0, " m", prefix = "±")

    fun speed(value: Float?): String = number(value, 1, " m/s")

    /**
     * Multiplying by 3.6 converts m/s to km/h, so 10 m/s gives "36.0 km/h". A null speed stays
     * null and reads as MISSING.
     */
    fun speedKmh(metersPerSecond: Double?): String = number(metersPerSecond?.times(3.6), 1, " km/h")

    /**
     * The value is a fraction, and the sign is always printed, so 0.05 gives "+5%".
     */
    fun gradient(value: Double?): String =
        if (value == null) MISSING else "%+.0f%%".format(Locale.US, value * 100)

    fun bearing(value: Float?): String =
        if (value == null) MISSING else "${number(value, 0, "°")} ${compassPoint(value)}"

    /** Formats [value] with a fixed number of [decimals]; a missing value reads as [MISSING]. */
    fun number(value: Number?, decimals: Int, unit: String = "", prefix: String = ""): String =
        if (value == null) MISSING else "$prefix${"%.${decimals}f".format(Locale.US, value.toDouble())}$unit"

    fun compassPoint(bearing: Float): String {
        val points = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // Wraps any bearing into [0, 360), so -90 becomes 270.
        val normalised = ((bearing % 360) + 360) % 360
        // Adding 22.5 centres each 45° sector on its point, so 350 gives 8, which wraps through %
        // 8 to "N".
        return points[((normalised + 22.5f) / 45f).toInt() % points.size]
    }

    fun time(millis: Long, zone: ZoneId): String =
        time.format(Instant.ofEpochMilli(millis).atZone(zone))

    fun dateTime(millis: Long, zone: ZoneId): String =
        dateTime.format(Instant.ofEpochMilli(millis).atZone(zone))

    fun duration(millis: Long): String {
        // Negative durations are shown as zero.
        val d = Duration.ofMillis(millis.coerceAtLeast(0))
        val h = d.toHours()
        val m = d.toMinutes() % 60
        val s = d.seconds % 60
        // The hours field appears only when nonzero and is not wrapped at 24. For example,
        // 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05".
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s)
        else "%02d:%02d".format(Locale.US, m, s)
    }
}
