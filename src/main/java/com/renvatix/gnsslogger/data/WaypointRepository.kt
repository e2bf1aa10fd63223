package com.renvatix.gnsslogger.data

import com.renvatix.gnsslogger.domain.Route
import com.renvatix.gnsslogger.domain.Waypoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Wraps the DAO and presents a single observable view of everything the user has saved, with
 * the routes resolved to their stops.
 */
class WaypointRepository(
    private val dao: WaypointDao,
) {
    /**
     * Everything the user has saved: each route with its stops, and the waypoints that belong to
     * no route, sorted by id in descending order.
     */
    val places: Flow<SavedPlaces> =
        combine(dao.routes(), dao.waypoints()) { routeEntities, waypointEntities ->
            val allWaypoints = waypointEntities.map { it.toWaypoint() }
            // The DAO's waypoints are the loose ones only, so each route's stops are read from the
            // DAO in their route order; no sort is applied here. Only the loose points are
            // re-sorted, with the newest id first.
            SavedPlaces(
                routes =
                    routeEntities.map { route ->
                        Route(
                            id = route.id,
                            name = route.name,
                            stops = dao.stops(route.id).map { it.toWaypoint() },
                        )
                    },
                single = allWaypoints.filter { it.routeId == null }.sortedByDescending { it.id },
            )
        }

    /**
     * Saves waypoints and returns the same objects with their database-assigned ids, in input
     * order.
     *
     * [routeName] is handed to the DAO together with the first waypoint's creation time; the
     * returned ids are zipped back onto the waypoints in order.
     */
    suspend fun add(
        waypoints: List<Waypoint>,
        routeName: String? = null,
    ): List<Waypoint> {
        // An empty list returns at once without calling the DAO, since there is no first waypoint
        // to take the creation time from.
        val first = waypoints.firstOrNull() ?: return emptyList()
        val ids = dao.insertAll(waypoints.map { it.toEntity() }, routeName, first.createdAtMillis)
        // zip stops at the shorter list, so if the DAO returns fewer ids than waypoints, the
        // trailing waypoints are left out of the result.
        return waypoints.zip(ids) { waypoint, id -> waypoint.copy(id = id) }
    }

    suspend fun delete(waypoint: Waypoint) {
        dao.deleteWaypoint(waypoint.id)
    }

    suspend fun deleteRoute(routeId: Long) {
        dao.deleteRoute(routeId)
    }

    /** Moves a stop along its route by [offset]; a loose point has nowhere to move to. */
    suspend fun moveStop(
        waypoint: Waypoint,
        offset: Int,
    ) {
        // A loose point has a null routeId, so the call does nothing rather than reaching the DAO.
        val routeId = waypoint.routeId ?: return
        dao.moveStop(routeId, waypoint.id, offset)
    }
}

private fun WaypointEntity.toWaypoint() =
    Waypoint(
        id = id,
        name = name,
        latitude = latitude,
        longitude = longitude,
        source = source,
        originalText = originalText,
        createdAtMillis = createdAt,
        routeId = routeId,
        position = position,
    )

private fun Waypoint.toEntity() =
    WaypointEntity(
        id = id,
        name = name,
        latitude = latitude,
        longitude = longitude,
        source = source,
        originalText = originalText,
        createdAt = createdAtMillis,
        routeId = routeId,
        position = position,
    )
