package com.renvatix.gnsslogger.domain

/**
 * A named place the user wants to reach.
 *
 * [originalText] keeps the raw text the point was parsed from, if any.
 */
data class Waypoint(
    val id: Long = 0,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val source: WaypointSource,
    val originalText: String? = null,
    val createdAtMillis: Long,
    /** The route this belongs to, or null when it isn't assigned to one. */
    val routeId: Long? = null,
    /** The order within the route. */
    val position: Int = 0,
) {
    /**
     * Built on each read, so it always matches latitude and longitude; nothing is cached.
     */
    val latLon: LatLon get() = LatLon(latitude, longitude)
}
