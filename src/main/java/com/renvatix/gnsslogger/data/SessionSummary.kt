package com.renvatix.gnsslogger.data

/** Session overview row with its point count. */
data class SessionSummary(
    val id: Long,
    val startedAt: Long,
    val endedAt: Long?,
    val pointCount: Int,
    val batteryStart: Int? = null,
    val batteryEnd: Int? = null,
    val importedFrom: String? = null
)
