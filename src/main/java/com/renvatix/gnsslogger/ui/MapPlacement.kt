package com.renvatix.gnsslogger.ui

import org.osmdroid.views.MapView

/**
 * Remembers how the map has been placed so it zooms in at most once: on the first placement
 * on a position after it has already been placed anywhere.
 */
internal class MapPlacement {
    private var onPosition = false
    /**
     * Public so a placement elsewhere can mark the map as placed without zooming.
     */
    var anywhere = false

    /**
     * Zooms to 17 only if the map was already placed before this first position placement.
     */
    fun zoomInOnce(map: MapView) {
        if (!onPosition && anywhere) map.controller.setZoom(17.0)
        onPosition = true
        anywhere = true
    }
}
