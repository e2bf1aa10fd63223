package com.renvatix.gnsslogger.domain

/** A recorded track: fixes in time order, each keeping its segment. Never empty. */
data class ImportedTrack(val fixes: List<Fix>)
