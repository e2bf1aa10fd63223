package com.renvatix.gnsslogger.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One logging session; endedAt is null without an end time, and tracking fields default to null.
 */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startedAt: Long,
    val endedAt: Long?,
    // Device battery level (%) at session start/end; null when untracked
    val batteryStart: Int? = null,
    val batteryEnd: Int? = null,
    // Screen-on metrics over the session window; null when untracked
    val screenOnCount: Int? = null,
    val screenOnMillis: Long? = null,
    // Source the session was imported from; null when not imported
    val importedFrom: String? = null
)
