/*
 * Only raises the saving-route flag to true; no save happens in this call.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

internal class SaveRouteAction(private val savingRouteState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        savingRouteState.value = true
    }
}
