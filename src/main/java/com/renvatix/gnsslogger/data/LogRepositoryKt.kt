/*
 * Converts between stored PointEntity rows and domain Fix values; toPoint adds the owning session
 * id, and toFix leaves it out.
 */
@file:JvmName("LogRepositoryKt")

package com.renvatix.gnsslogger.data

import com.renvatix.gnsslogger.domain.Fix

/**
 * The first nine fields are passed by position, so their order must match Fix's constructor;
 * segment and pressureHpa are passed by name.
 */
internal fun PointEntity.toFix() = Fix(
    timeMillis, latitude, longitude, altitude, mslAltitude,
    horizontalAccuracy, verticalAccuracy, speed, bearing, segment = segment, pressureHpa = pressureHpa,
)

internal fun Fix.toPoint(sessionId: Long) = PointEntity(
    sessionId = sessionId,
    timeMillis = timeMillis,
    latitude = latitude,
    longitude = longitude,
    altitude = altitude,
    mslAltitude = mslAltitude,
    horizontalAccuracy = horizontalAccuracy,
    verticalAccuracy = verticalAccuracy,
    speed = speed,
    bearing = bearing,
    segment = segment,
    pressureHpa = pressureHpa,
)
