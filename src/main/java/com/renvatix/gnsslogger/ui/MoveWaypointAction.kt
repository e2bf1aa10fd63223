package com.renvatix.gnsslogger.ui

import com.renvatix.gnsslogger.domain.Route
import com.renvatix.gnsslogger.domain.Waypoint

/** Moves the waypoint within its route by the given offset. */
internal class MoveWaypointAction(private val viewModel: WaypointsViewModel, private val route: Route, private val stop: Waypoint) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        // Offset is forwarded unchecked; zero, negative or out-of-range values are left to
        // viewModel.move.
        viewModel.move(route, stop, offset)
    }

}
