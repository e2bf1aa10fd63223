/*
 * Stores waypoints and routes in Room. A waypoint with a null routeId stands alone; one with a
 * routeId is an ordered stop of that route. Standalone waypoints and routes are observed as flows,
 * while stops are read once by position. insertAll creates the route before its stops, and
 * moveStop reorders stops by rewriting positions.
 */
package com.renvatix.gnsslogger.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
abstract class WaypointDao {
    @Query("SELECT * FROM waypoints WHERE routeId IS NULL ORDER BY createdAt")
    abstract fun waypoints(): Flow<List<WaypointEntity>>

    @Query("SELECT * FROM routes ORDER BY createdAt DESC")
    abstract fun routes(): Flow<List<RouteEntity>>

    @Query("SELECT * FROM waypoints WHERE routeId = :routeId ORDER BY position")
    abstract suspend fun stops(routeId: Long): List<WaypointEntity>

    @Insert
    abstract suspend fun insertWaypoint(waypoint: WaypointEntity): Long

    @Insert
    abstract suspend fun insertRoute(route: RouteEntity): Long

    /**
     * Inserts the waypoints in order; when a route name is given, they are
     * saved as the numbered stops of a new route with that name.
     */
    suspend fun insertAll(
        waypoints: List<WaypointEntity>,
        routeName: String?,
        nowMillis: Long,
    ): List<Long> {
        // The route goes in first so its generated id can tag every stop.
        val routeId =
            if (routeName != null) insertRoute(RouteEntity(name = routeName, createdAt = nowMillis))
            else null
        // Each waypoint's position is its list index: three waypoints get 0, 1, 2.
        return waypoints.mapIndexed { index, waypoint ->
            insertWaypoint(waypoint.copy(routeId = routeId, position = index))
        }
    }

    @Query("UPDATE waypoints SET position = :position WHERE id = :id")
    abstract suspend fun setPosition(id: Long, position: Int)

    @Query("DELETE FROM routes WHERE id = :id")
    abstract suspend fun deleteRoute(id: Long)

    /**
     * Route stops are left alone here; they go when their route is deleted, through the cascading
     * foreign key.
     */
    @Query("DELETE FROM waypoints WHERE id = :id AND routeId IS NULL")
    abstract suspend fun deleteWaypoint(id: Long)

    /** Moves one stop up or down the route by rewriting positions in order. */
    suspend fun moveStop(routeId: Long, waypointId: Long, offset: Int) {
        val stops = stops(routeId).toMutableList()
        val from = stops.indexOfFirst { it.id == waypointId }
        val to = from + offset
        // An unknown id or a move past either end does nothing: offset -1 on the first stop gives
        // -1.
        if (from < 0 || to !in stops.indices) return
        stops.add(to, stops.removeAt(from))
        // Stops A, B, C with C moved by -1 become A, C, B at positions 0, 1, 2.
        stops.forEachIndexed { index, stop -> setPosition(stop.id, index) }
    }
}
