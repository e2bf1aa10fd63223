/*
 * Supplies the discard-route flag as a MutableState<Boolean> starting at false; each call returns
 * a separate state.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DiscardingRouteStateInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
