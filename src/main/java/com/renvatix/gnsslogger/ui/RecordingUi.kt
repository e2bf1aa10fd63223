package com.renvatix.gnsslogger.ui

/**
 * The recording face's state: the total point count, elapsed time, and the transient pause/settling state.
 * [paused]/[settling] default to false.
 */
data class RecordingUi(
    val pointCount: Int,
    val elapsedMillis: Long,
    val paused: Boolean = false,
    val settling: Boolean = false,
)
