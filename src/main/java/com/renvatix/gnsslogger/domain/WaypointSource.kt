package com.renvatix.gnsslogger.domain

/**
 * How a Waypoint came to exist, as stored in Waypoint.source.
 */
enum class WaypointSource {
    /** Dropped by tapping the map. */
    MAP,

    /** Parsed from text pasted into the app. */
    PASTED,

    /** Dropped at the phone's current position. */
    POSITION,

    /** Imported from elsewhere. */
    IMPORTED,
}
