/*
 * Cancels a pending route deletion by resetting the shared deleting state to null, deleting
 * nothing.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState
import com.renvatix.gnsslogger.domain.Route

internal class WaypointsCancelDeleteAction(
    private val deleting: MutableState<Route?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = null
    }
}
