package com.renvatix.gnsslogger.domain

/** Tracks how much of a session the display was on. */
class ScreenUse(on: Boolean, sinceMillis: Long) {
    /**
     * Counts on-periods, including one already running at construction.
     */
    var count = if (on) 1 else 0
        private set

    private var on = on
    private var sinceMillis = sinceMillis
    private var totalMillis = 0L

    fun screenOn(nowMillis: Long) {
        // Repeated calls are ignored so time is not counted twice.
        if (on) return
        on = true
        sinceMillis = nowMillis
        count++
    }

    fun screenOff(nowMillis: Long) {
        if (!on) return
        on = false
        totalMillis += nowMillis - sinceMillis
    }

    /** On-time through [nowMillis], including a screen that is still on. */
    fun onMillis(nowMillis: Long): Long =
        totalMillis + if (on) nowMillis - sinceMillis else 0L
}
