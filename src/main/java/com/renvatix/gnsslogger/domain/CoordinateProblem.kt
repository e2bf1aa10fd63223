package com.renvatix.gnsslogger.domain

/** Why a set of text did not come back as points. */
enum class CoordinateProblem {
    /** There was nothing here this app knows how to read. */
    NOT_RECOGNISED,

    /** An OS grid reference — a system with its own datum. */
    GRID_REFERENCE,

    /** A map link that carried no coordinates, only a place name or a placemark id. */
    LINK_WITHOUT_COORDINATES,

    /** Latitude outside ±90. */
    LATITUDE_OUT_OF_RANGE,

    /** Longitude outside ±180. */
    LONGITUDE_OUT_OF_RANGE,

    /** The latitude and longitude look as if they were given the wrong way round. */
    LOOKS_SWAPPED,

    /** A negative coordinate next to a compass letter, `-0.184 S` — contradictory about direction. */
    SIGN_WITH_LETTER,
}
