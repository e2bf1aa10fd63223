/*
 * Deletes one route through the view model, then resets the shared deleting state to null, so the
 * pending deletion clears after the delete call returns.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState
import com.renvatix.gnsslogger.domain.Route

internal class WaypointsDeleteRouteAction(
    private val viewModel: WaypointsViewModel,
    private val route: Route,
    private val deleting: MutableState<Route?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteRoute(route)
        deleting.value = null
    }
}
