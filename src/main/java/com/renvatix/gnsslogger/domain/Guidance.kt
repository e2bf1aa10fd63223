package com.renvatix.gnsslogger.domain

/**
 * Guidance to one waypoint, or along a route's [stops] in order; [index] is the stop being
 * headed for. [routeName] is null when guiding to a single waypoint.
 */
data class Guidance(
    val stops: List<Waypoint>,
    val routeName: String? = null,
    val index: Int = 0,
) {
    /** The stop being headed for. */
    val target: Waypoint get() = stops[index]

    /** Moves on to the next stop; stays at the last one. */
    fun next(): Guidance = copy(index = (index + 1).coerceAtMost(stops.lastIndex))

    /** Moves back to the previous stop; stays at the first one. */
    fun previous(): Guidance = copy(index = (index - 1).coerceAtLeast(0))

    fun isLastStop(): Boolean = index == stops.lastIndex

    /** Straight-line distance from [here] to the target. */
    fun distanceMeters(here: LatLon): Double = Geo.distanceMeters(here, target.latLon)

    /** Distance to the target, then along the stops after it to the last one. */
    fun remainingMeters(here: LatLon): Double =
        distanceMeters(here) + Geo.pathMeters(stops.drop(index).map { it.latLon })

    fun hasArrived(here: LatLon): Boolean = distanceMeters(here) <= ARRIVAL_RADIUS_METERS

    /** The guidance after [fix]: on to the next stop once a stop before the last is reached. */
    fun advancedBy(fix: Fix): Guidance =
        if (!isLastStop() && hasArrived(LatLon(fix.latitude, fix.longitude))) next() else this

    companion object {
        /** A stop counts as reached within this many metres. */
        const val ARRIVAL_RADIUS_METERS = 20.0
    }
}
