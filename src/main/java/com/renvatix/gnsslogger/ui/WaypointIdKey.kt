package com.renvatix.gnsslogger.ui

import com.renvatix.gnsslogger.domain.Waypoint

/** List key of a waypoint: its id. */
internal object WaypointIdKey : (Int, Waypoint) -> Any {
    /**
     * Index is ignored, so keys stay stable when waypoints move. Lazy list keys must be unique, so
     * ids must not repeat.
     */
    override fun invoke(index: Int, stop: Waypoint): Any {
        return stop.id
    }

}
