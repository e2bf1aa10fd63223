package com.renvatix.gnsslogger.ui

import org.osmdroid.views.overlay.Polyline

/** The Polylines drawing one recorded track, and how many points they hold. */
internal class TrackLines {
    val lines = ArrayList<Polyline>()
    /**
     * Total points across every Polyline in lines, not per line.
     */
    var pointCount = 0
}
