package com.renvatix.gnsslogger.domain

/**
 * The coordinate layouts this app understands. Each names how a person would write a position they
 * were giving aloud or typing into another tool.
 */
enum class CoordinateFormat {
    /** `12.500000, -1.250000`, with N/S/E/W wherever they were written. */
    DECIMAL,

    /** `12° 30.0000' N, 1° 15.0000' W` — whole degrees and decimal minutes. */
    DEGREES_MINUTES,

    /** `12° 30' 0.00" N, 1° 15' 0.00" W` — degrees, minutes and seconds. */
    DEGREES_MINUTES_SECONDS,

    /** `geo:12.500000,-1.250000?z=15` — a `geo:` URI. */
    GEO_URI,

    /** A link to a map. */
    MAP_LINK,

    /** A `FeatureCollection` from a GIS tool. */
    GEOJSON,
}
