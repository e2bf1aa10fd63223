/*
 * Opens the system details screen for this app, which is identified by a package: URI built from
 * the context's package name.
 */
package com.renvatix.gnsslogger.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class OpenAppSettingsAction(private val context: Context) : () -> Unit {
    override fun invoke() = context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ),
    )
}
