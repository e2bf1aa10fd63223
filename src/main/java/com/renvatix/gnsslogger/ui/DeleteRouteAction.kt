/*
 * Click handler that records the chosen route in shared Compose state, so composables reading that
 * state recompose.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState
import com.renvatix.gnsslogger.domain.Route

/** Marks the route as pending deletion. */
internal class DeleteRouteAction(private val route: Route, private val deleting: MutableState<Route?>) : () -> Unit {
    override fun invoke() {
        // Overwrites any route already pending.
        deleting.value = route
    }

}
