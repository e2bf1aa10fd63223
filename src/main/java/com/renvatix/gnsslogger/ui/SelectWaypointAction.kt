/*
 * Stores the given waypoint as the current selection, replacing any earlier one.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState
import com.renvatix.gnsslogger.domain.Waypoint

internal class SelectWaypointAction(private val selectedState: MutableState<Waypoint?>) : (Waypoint) -> Unit {
    override fun invoke(it: Waypoint) {
        selectedState.value = it
    }
}
