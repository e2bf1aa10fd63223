package com.renvatix.gnsslogger.domain

/**
 * A route's stops in order, perhaps thinned; [originalPointCount] is the number of points the
 * file gave before thinning. [name] is null when the file gives none.
 */
data class ImportedRoute(val name: String?, val stops: List<ImportedPoint>, val originalPointCount: Int)
