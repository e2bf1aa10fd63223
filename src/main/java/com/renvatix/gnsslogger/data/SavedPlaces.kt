package com.renvatix.gnsslogger.data

import com.renvatix.gnsslogger.domain.Route
import com.renvatix.gnsslogger.domain.Waypoint

/** Saved routes together with standalone place marks. */
data class SavedPlaces(
    val routes: List<Route>,
    /** Place marks that are not part of any route. */
    val single: List<Waypoint>
) {
    /** Flat list of every place mark across routes and singles. */
    val all: List<Waypoint> get() = routes.flatMap { it.stops } + single
}
