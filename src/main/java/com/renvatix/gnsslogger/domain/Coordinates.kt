package com.renvatix.gnsslogger.domain

import com.renvatix.gnsslogger.domain.ParsedCoordinate.Failed
import com.renvatix.gnsslogger.domain.ParsedCoordinate.Ok
import kotlin.math.abs

/**
 * Reads a coordinate a person has typed, a geo: URI, GeoJSON point or a map link.
 *
 * Written as a small tokeniser: it walks the text once, turns it into meaning, and refuses
 * anything it cannot account for instead of guessing.
 */
object Coordinates {

    fun parse(input: String): ParsedCoordinate {
        val text = input.trim()
        return when {
            text.isEmpty() -> Failed(CoordinateProblem.NOT_RECOGNISED)
            text.startsWith("geo:", ignoreCase = true) -> parseGeoUri(text)
            LINK.containsMatchIn(text) -> parseLink(text)
            text.startsWith("[") -> parseGeoJson(text)
            // Grid references are rejected before the written parser, which could otherwise
            // misread their digits as coordinates.
            GRID_PATTERNS.any { it.containsMatchIn(text) } -> Failed(CoordinateProblem.GRID_REFERENCE)
            else -> parseWritten(text)
        }
    }

    /** Reads a pasted document: one coordinate per line, with the line's plain-text name kept. */
    fun parseLines(input: String): List<ParsedLine> = input
        .lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { line ->
            val whole = parse(line)
            // Accept "Name, lat,lng" too — but only once the whole line has failed, so a terse
            // "lat,lng" pair is never mistaken for a name followed by a longitude.
            val separator = line.indexOfFirst { it in NAME_SEPARATORS }
            // A separator at position 0 yields no name.
            val name = if (separator > 0) line.substring(0, separator).trim() else ""
            // A prefix without a letter is not a name, so "12, 34" keeps the whole-line result.
            if (whole is Ok || !name.any { it.isLetter() }) {
                ParsedLine(line, null, whole)
            } else {
                ParsedLine(line, name, parse(line.substring(separator + 1)))
            }
        }

    /** `geo:lat,lon` URIs, optionally with parameters or a query. */
    private fun parseGeoUri(text: String): ParsedCoordinate {
        // A `q=lat,lng` query carries an unambiguous latitude,longitude pair.
        GEO_QUERY.find(text)?.let { query ->
            return checked(query.groupValues[1].toDouble(), query.groupValues[2].toDouble(), CoordinateFormat.GEO_URI)
        }
        val body = text.substring("geo:".length)
        // Parameters after ';' and any query after '?' are dropped. "geo:48.2,16.3;u=35" reads
        // 48.2,16.3.
        val values = body.substringBefore('?').substringBefore(';')
            .split(',')
            .map { it.trim().toDoubleOrNull() }
        val latitude = values.getOrNull(0)
        val longitude = values.getOrNull(1)
        return if (latitude != null && longitude != null) {
            checked(latitude, longitude, CoordinateFormat.GEO_URI)
        } else {
            Failed(CoordinateProblem.NOT_RECOGNISED)
        }
    }

    private fun parseLink(text: String): ParsedCoordinate {
        // Patterns are tried in order and the first match wins, so the loose "@lat,lng" form only
        // applies when no keyed form is present.
        for (pattern in LINK_PATTERNS) {
            val match = pattern.find(text) ?: continue
            // The capture groups only hold NUMBER text, so the conversion cannot fail.
            val latitude = match.groupValues[1].toDouble()
            val longitude = match.groupValues[2].toDouble()
            // These links are (latitude, longitude).
            return checked(latitude, longitude, CoordinateFormat.MAP_LINK)
        }
        return Failed(CoordinateProblem.LINK_WITHOUT_COORDINATES)
    }

    /** GeoJSON points are [longitude, latitude, optional altitude]. */
    private fun parseGeoJson(text: String): ParsedCoordinate {
        val match = GEOJSON.matchEntire(text) ?: return Failed(CoordinateProblem.NOT_RECOGNISED)
        // GeoJSON puts longitude first, so the groups are swapped here.
        return checked(
            latitude = match.groupValues[2].toDouble(),
            longitude = match.groupValues[1].toDouble(),
            format = CoordinateFormat.GEOJSON,
        )
    }

    private sealed interface Token {
        data class Number(val magnitude: Double, val negative: Boolean) : Token
        data class Hemisphere(val latitude: Boolean, val negative: Boolean) : Token
        data class Label(val latitude: Boolean) : Token
    }

    /** Returns null when the input contains something we must not silently ignore. */
    private fun tokens(text: String): List<Token>? {
        val out = mutableListOf<Token>()
        var position = 0
        while (position < text.length) {
            // Each match must start exactly at `position`, so any character outside the token
            // grammar returns null rather than being skipped. Spacing, degree marks, quotes and
            // punctuation fall in the ungrouped last branch, which adds no token.
            val match = TOKEN.matchAt(text, position) ?: return null
            val label = match.groupValues[1]
            val hemisphere = match.groupValues[2]
            val number = match.groupValues[3]
            when {
                label.isNotEmpty() -> out += Token.Label(label.startsWith("lat", true))
                hemisphere.isNotEmpty() -> out += Token.Hemisphere(
                    latitude = hemisphere.first().uppercaseChar() in "NS",
                    negative = hemisphere.first().uppercaseChar() in "SW",
                )
                // The magnitude drops any sign; only '-' or U+2212 marks it negative, while '+'
                // stays positive.
                number.isNotEmpty() -> out += Token.Number(
                    magnitude = number.trimStart('+', '-', '\u2212').toDouble(),
                    negative = number.first() in MINUS_SIGNS,
                )
            }
            // Every branch consumes at least one character, so the loop always advances.
            position = match.range.last + 1
        }
        return out
    }

    private fun parseWritten(text: String): ParsedCoordinate {
        val refuse = Failed(CoordinateProblem.NOT_RECOGNISED)
        val tokens = tokens(text) ?: return refuse

        val numbers = tokens.filterIsInstance<Token.Number>()
        val hemispheres = tokens.filterIsInstance<Token.Hemisphere>()
        val labels = tokens.filterIsInstance<Token.Label>()

        val format = when (numbers.size) {
            2 -> CoordinateFormat.DECIMAL
            4 -> CoordinateFormat.DEGREES_MINUTES
            6 -> CoordinateFormat.DEGREES_MINUTES_SECONDS
            else -> return refuse
        }
        // Degrees, minutes and seconds split evenly between the two values: four numbers give two
        // per value.
        val half = numbers.size / 2
        val first = degrees(numbers.take(half)) ?: return refuse
        val second = degrees(numbers.drop(half)) ?: return refuse

        return if (hemispheres.isNotEmpty()) {
            // Exactly one latitude letter and one longitude letter are required.
            if (hemispheres.size != 2 || hemispheres[0].latitude == hemispheres[1].latitude) return refuse
            if (numbers.any { it.negative }) {
                // "N" plus "-" is a conflicting instruction; picking one would be a guess.
                return Failed(CoordinateProblem.SIGN_WITH_LETTER)
            }
            // Letters give both the identity and the sign — whatever order the numbers appear in.
            val values = listOf(first, second).zip(hemispheres) { value, hemisphere ->
                if (hemisphere.negative) -value else value
            }
            // Hemispheres pair with values by position, so the letters decide which value is
            // latitude. "E 2 N 48" gives latitude 48, longitude 2.
            if (hemispheres[0].latitude) {
                checked(values[0], values[1], format)
            } else {
                checked(values[1], values[0], format)
            }
        } else if (labels.isNotEmpty()) {
            // Exactly one latitude label and one longitude label are required.
            if (labels.size != 2 || labels[0].latitude == labels[1].latitude) return refuse
            if (labels[0].latitude) checked(first, second, format) else checked(second, first, format)
        } else {
            // A first value only valid as a longitude with a second valid as a latitude looks
            // swapped; ask rather than accept it.
            if (abs(first) > LATITUDE_LIMIT && abs(first) <= LONGITUDE_LIMIT && abs(second) <= LATITUDE_LIMIT) {
                return Failed(CoordinateProblem.LOOKS_SWAPPED)
            }
            checked(first, second, format)
        }
    }

    /** Returns null when a minute or second part is signed or 60 or more. */
    private fun degrees(parts: List<Token.Number>): Double? {
        // Only the degree part may carry a sign. A signed or 60+ minute or second is refused
        // rather than carried over.
        if (parts.drop(1).any { it.negative || it.magnitude >= 60.0 }) return null
        // Minutes divide by 60 and seconds by 3600. For example 51, 30, 36 gives 51 + 0.5 + 0.01 =
        // 51.51.
        val magnitude = parts[0].magnitude + parts.drop(1)
            .mapIndexed { index, token -> token.magnitude / (if (index == 0) 60.0 else 3600.0) }
            .sum()
        return if (parts[0].negative) -magnitude else magnitude
    }

    private fun checked(latitude: Double, longitude: Double, format: CoordinateFormat): ParsedCoordinate = when {
        // Latitude is checked first, so when both are out of range the latitude problem is the one
        // reported.
        abs(latitude) > LATITUDE_LIMIT -> Failed(CoordinateProblem.LATITUDE_OUT_OF_RANGE)
        abs(longitude) > LONGITUDE_LIMIT -> Failed(CoordinateProblem.LONGITUDE_OUT_OF_RANGE)
        else -> Ok(LatLon(latitude, longitude), format)
    }

    /**
     * Unlike TOKEN, this accepts only ASCII signs.
     */
    private const val NUMBER = "[-+]?\\d+(?:\\.\\d+)?"
    private val TOKEN = Regex(
        "(latitude|lat|longitude|long|lng|lon)" +
            "|(north|south|east|west|[nsew])" +
            "|([-+\u2212]?\\d+(?:\\.\\d+)?)" +
            "|[\u00b0\u00ba'\"\u2032\u2033\u2019\u201d,;:=()\\s]+",
        RegexOption.IGNORE_CASE,
    )
    private const val MINUS_SIGNS = "-\u2212"
    private const val NAME_SEPARATORS = ",;\t"
    private const val LATITUDE_LIMIT = 90.0
    private const val LONGITUDE_LIMIT = 180.0

    private val LINK = Regex("https?://|www\\.", RegexOption.IGNORE_CASE)
    private val LINK_PATTERNS = listOf(
        Regex("[?&]mlat=($NUMBER)&mlon=($NUMBER)"),
        Regex("!3d($NUMBER)!4d($NUMBER)"),
        Regex("[?&](?:q|query|ll|sll|center|destination)=(?:loc:)?($NUMBER)(?:,|%2C)($NUMBER)"),
        Regex("[#&]map=[\\d.]+/($NUMBER)/($NUMBER)"),
        Regex("@($NUMBER),($NUMBER)"),
    )
    private val GEOJSON = Regex("\\[\\s*($NUMBER)\\s*,\\s*($NUMBER)\\s*(?:,\\s*$NUMBER\\s*)?\\]")
    private val GEO_QUERY = Regex("[?&]q=($NUMBER),($NUMBER)")
    private val GRID_PATTERNS = listOf(
        Regex("^\\d{1,2}\\s?[C-HJ-NP-X]\\s+\\d{5,7}\\s+\\d{5,8}$", RegexOption.IGNORE_CASE),
        Regex("^\\d{1,2}\\s?[C-HJ-NP-X]\\s?[A-Z]{2}\\s?\\d", RegexOption.IGNORE_CASE),
        Regex("^[A-Z]{1,2}\\s?\\d{2,5}\\s?\\d{2,5}$", RegexOption.IGNORE_CASE),
    )
}
