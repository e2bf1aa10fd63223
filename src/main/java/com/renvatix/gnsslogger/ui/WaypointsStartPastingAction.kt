/*
 * Sets the shared pasting flag to true when invoked; it never sets it back.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

private class WaypointsStartPastingAction(
    private val pasting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pasting.value = true
    }
}
