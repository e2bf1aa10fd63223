package com.renvatix.gnsslogger.domain

/** Outcome of reading one coordinate string. */
sealed interface ParsedCoordinate {
    /**
     * The format is kept alongside the position.
     */
    data class Ok(val position: LatLon, val format: CoordinateFormat) : ParsedCoordinate
    data class Failed(val problem: CoordinateProblem) : ParsedCoordinate
}
