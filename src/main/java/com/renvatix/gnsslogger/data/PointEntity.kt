package com.renvatix.gnsslogger.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * One recorded fix within a session; optional measurements are null when the fix lacks them.
 */
@Entity(
    tableName = "points",
    foreignKeys = [ForeignKey(SessionEntity::class, ["id"], ["sessionId"], onDelete = ForeignKey.CASCADE)],
)
data class PointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(index = true) val sessionId: Long,
    val timeMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    // MSL altitude (metres); null when not available.
    val mslAltitude: Double?,
    val horizontalAccuracy: Float?,
    val verticalAccuracy: Float?,
    val speed: Float?,
    val bearing: Float?,
    val segment: Int = 0,
    // Barometric pressure at this fix in hPa; null when no reading is available.
    val pressureHpa: Float? = null
)
