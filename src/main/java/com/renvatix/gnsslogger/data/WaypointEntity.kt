package com.renvatix.gnsslogger.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import com.renvatix.gnsslogger.domain.WaypointSource

/**
 * routeId is indexed because the waypoint and stop queries filter on it. An id of 0 lets Room
 * assign the key.
 */
@Entity(
    tableName = "waypoints",
    foreignKeys = [ForeignKey(RouteEntity::class, ["id"], ["routeId"], onDelete = ForeignKey.CASCADE)],
)
data class WaypointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val source: WaypointSource,
    val originalText: String?,
    val createdAt: Long,
    // The route this waypoint is a stop of; null when it belongs to no route.
    @ColumnInfo(index = true) val routeId: Long?,
    // Order of the waypoint within its import or route.
    val position: Int,
)
