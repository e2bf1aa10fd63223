/*
 * Click handler that sets the shared savingPosition flag; repeated clicks leave it true.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

internal class WaypointsScreenSavePositionAction(private val savingPosition: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        savingPosition.value = true
    }

}
