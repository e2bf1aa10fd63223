/*
 * Requests route planning from the view model, then calls onBack, in that order.
 */
package com.renvatix.gnsslogger.ui

internal class WaypointsPlanRouteAction(
    private val viewModel: WaypointsViewModel,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.planRoute()
        onBack()
    }
}
