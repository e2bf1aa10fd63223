/*
 * Asks for fine location permission through the supplied launcher; the Boolean result goes to
 * whatever callback registered that launcher.
 */
package com.renvatix.gnsslogger.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestLocationPermissionAction(
    private val locationPermission: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() = locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
}
