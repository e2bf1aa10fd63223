/*
 * Click handler that selects a waypoint for display by writing it into shared nullable Compose
 * state.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState
import com.renvatix.gnsslogger.domain.Waypoint

internal class ShowWaypointAction(private val stop: Waypoint, private val shown: MutableState<Waypoint?>) : () -> Unit {
    override fun invoke() {
        shown.value = stop
    }

}
