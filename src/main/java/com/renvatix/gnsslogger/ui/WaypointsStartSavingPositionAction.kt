/*
 * Sets the shared savingPosition flag to true when invoked; it never sets it back.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

private class WaypointsStartSavingPositionAction(
    private val savingPosition: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        savingPosition.value = true
    }
}
