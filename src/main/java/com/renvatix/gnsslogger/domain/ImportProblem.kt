package com.renvatix.gnsslogger.domain

/** Why a file could not be imported. */
enum class ImportProblem {
    /** Not a GPX, KML, GeoJSON or CSV file this app reads. */
    NOT_RECOGNISED,

    /** The file could not be opened or read. */
    UNREADABLE,

    /** Read, but it holds no tracks, routes or waypoints. */
    EMPTY,

    /** Larger than the app accepts. */
    TOO_LARGE,
}
