@file:JvmName("LocationSourceKt")

package com.renvatix.gnsslogger.location

import android.location.Location
import android.os.Build
import com.renvatix.gnsslogger.domain.Fix

/**
 * Maps the platform [Location] onto a domain [Fix].
 *
 * Fields the location doesn't carry become null. The bearing is also dropped when the location
 * reports a speed of exactly 0.
 *
 * @param receivedAtMillis wall time at which the fix was received.
 */
fun Location.toFix(receivedAtMillis: Long): Fix = Fix(
    timeMillis = time,
    latitude = latitude,
    longitude = longitude,
    altitude = if (hasAltitude()) altitude else null,
    // Altitude above mean sea level. Needs API 34.
    mslAltitude = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && hasMslAltitude()) {
        // hasMslAltitude is only called on API 34 and above, so older devices never reach it.
        mslAltitudeMeters
    } else {
        // Older APIs and locations without an MSL value both give null.
        null
    },
    horizontalAccuracy = if (hasAccuracy()) accuracy else null,
    verticalAccuracy = if (hasVerticalAccuracy()) verticalAccuracyMeters else null,
    speed = if (hasSpeed()) speed else null,
    bearing =
        if (hasBearing() && (!hasSpeed() || speed != 0f)) bearing else null,
    receivedAtMillis = receivedAtMillis,
)
