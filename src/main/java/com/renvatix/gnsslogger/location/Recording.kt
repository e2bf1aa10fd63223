package com.renvatix.gnsslogger.location

/**
 * The live recording: its session, when it started, whether it is paused, and whether it is
 * still waiting for the first fix to settle since the start or the last resume.
 */
data class Recording(
    val sessionId: Long,
    val startedAtMillis: Long,
    val paused: Boolean = false,
    val settling: Boolean = true,
)
