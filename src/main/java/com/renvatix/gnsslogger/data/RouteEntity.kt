package com.renvatix.gnsslogger.data

/**
 * A named route with its creation time; id defaults to 0.
 */
data class RouteEntity(
    val id: Long = 0,
    val name: String,
    val createdAt: Long
)
