/*
 * Click handler that only sets the shared pasting flag; nothing here clears it again.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

internal class WaypointsScreenPasteAction(private val pasting: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pasting.value = true
    }

}
