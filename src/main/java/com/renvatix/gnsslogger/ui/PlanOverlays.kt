package com.renvatix.gnsslogger.ui

import com.renvatix.gnsslogger.domain.Guidance
import com.renvatix.gnsslogger.domain.LatLon
import com.renvatix.gnsslogger.domain.Waypoint
import org.osmdroid.views.overlay.Overlay

/** The overlays the plan last put on the map. */
internal class PlanOverlays {
    /** What the current overlays were made from. */
    var shown: Triple<List<Waypoint>, Guidance?, List<LatLon>?>? = null
    /**
     * Starts empty, matching shown being null before anything is drawn.
     */
    val overlays = ArrayList<Overlay>()
}
