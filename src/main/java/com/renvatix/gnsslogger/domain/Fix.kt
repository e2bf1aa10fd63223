package com.renvatix.gnsslogger.domain

/** A single recorded position fix. */
data class Fix(
    val timeMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double? = null,
    /** Altitude above mean sea level, when known. */
    val mslAltitude: Double? = null,
    val horizontalAccuracy: Float? = null,
    val verticalAccuracy: Float? = null,
    val speed: Float? = null,
    val bearing: Float? = null,
    // Time the fix was received; defaults to the fix time.
    val receivedAtMillis: Long = timeMillis,
    // Which tracking segment this fix belongs to.
    val segment: Int = 0,
    // Barometric pressure (hPa) at this fix, when available.
    val pressureHpa: Float? = null,
)
