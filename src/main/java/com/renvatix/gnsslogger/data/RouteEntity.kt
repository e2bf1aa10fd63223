/*
 * Room stores named routes in the "routes" table, with a creation timestamp.
 */
package com.renvatix.gnsslogger.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id left at 0 lets Room assign one on insert.
 */
@Entity(tableName = "routes")
data class RouteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val createdAt: Long
)
