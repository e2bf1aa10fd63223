package com.renvatix.gnsslogger.domain

/** A named path through ordered stops. */
data class Route(val id: Long, val name: String, val stops: List<Waypoint>) {
    /**
     * Recomputed from the stops, in their order, on every read.
     */
    val lengthMeters: Double get() = Geo.pathMeters(stops.map { it.latLon })
}
