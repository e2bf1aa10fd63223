/*
 * Resets the discard-route flag to false and leaves the draft as it is.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

internal class CancelDiscardAction(private val discardingRouteState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        discardingRouteState.value = false
    }
}
