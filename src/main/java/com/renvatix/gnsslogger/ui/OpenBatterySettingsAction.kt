/*
 * Starts the activity for the intent returned by batteryOptimisationSettings.
 */
package com.renvatix.gnsslogger.ui

import android.content.Context

internal class OpenBatterySettingsAction(private val context: Context) : () -> Unit {
    override fun invoke() = context.startActivity(batteryOptimisationSettings())
}
