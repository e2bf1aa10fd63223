package com.renvatix.gnsslogger.domain

/** What an exchange file holds: recorded tracks, routes and loose waypoints. */
data class ImportedFile(
    val tracks: List<ImportedTrack> = emptyList(),
    val routes: List<ImportedRoute> = emptyList(),
    val waypoints: List<ImportedPoint> = emptyList(),
)
