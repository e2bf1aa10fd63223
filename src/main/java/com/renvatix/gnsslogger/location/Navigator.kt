package com.renvatix.gnsslogger.location

import com.renvatix.gnsslogger.domain.Fix
import com.renvatix.gnsslogger.domain.FixStatus
import com.renvatix.gnsslogger.domain.Guidance
import com.renvatix.gnsslogger.domain.LatLon
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The on-device GPS → guidance loop: feed fixes in, read live guidance for the next stop out.
 */
class Navigator {

    /**
     * Null when there is no guidance; onFix then leaves it null.
     */
    val guidance = MutableStateFlow<Guidance?>(null)

    /** Points of a draft route; `null` when there is none. */
    val draft = MutableStateFlow<List<LatLon>?>(null)

    /** Advances the current guidance, if any, by [fix]. */
    fun onFix(fix: Fix, nowMillis: Long = System.currentTimeMillis()) {
        // Ignore fixes received more than 5 s ago.
        if (nowMillis - fix.receivedAtMillis > FixStatus.STALE_AFTER_MILLIS) return
        // For example, a fix received at 10 000 ms and handled at 15 001 ms is 5 001 ms old and
        // never reaches this line.
        guidance.update { it?.advancedBy(fix) }
    }

    /** Drops the guidance if any of its stops is among [waypointIds]. */
    fun forget(waypointIds: Collection<Long>) {
        // update reruns the lambda if guidance changed concurrently, so the check always sees the
        // current value.
        guidance.update { g ->
            if (g != null && g.stops.any { it.id in waypointIds }) null else g
        }
    }
}
