/*
 * Creates a fresh MutableState<Boolean> set to false for the saving-route flag on each call.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SavingRouteStateInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
