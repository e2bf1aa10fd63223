/*
 * Opens the system location source settings screen with a plain intent carrying no extra data.
 */
package com.renvatix.gnsslogger.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings

internal class OpenLocationSettingsAction(private val context: Context) : () -> Unit {
    override fun invoke() = context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}
