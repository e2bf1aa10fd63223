package com.renvatix.gnsslogger.domain

/** A position in WGS 84 degrees. */
data class LatLon(val latitude: Double, val longitude: Double)
