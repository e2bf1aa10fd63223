package com.renvatix.gnsslogger.domain

/** A waypoint or route stop read from a file; [name] is null when the file gives none. */
data class ImportedPoint(val name: String?, val position: LatLon)
