package com.renvatix.gnsslogger.ui

import org.osmdroid.views.overlay.Polyline

/**
 * Bookkeeping for the drawn track: the polylines plus the last drawn render key,
 * and the id of the run we last auto-fitted to.
 */
internal class TrackOverlays {
    /**
     * Null until the first draw, so any first render key differs from it.
     */
    var drawn: Pair<Int, Boolean>? = null

    /** Which run the recorded track was last fitted to. */
    var fitted: Int = 0

    val lines = ArrayList<Polyline>()
}
