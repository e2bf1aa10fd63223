/*
 * Click handler that stops route following in the view model, then navigates back through onBack.
 */
package com.renvatix.gnsslogger.ui

internal class WaypointsScreenRouteFollowAction(private val viewModel: WaypointsViewModel, private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() {
        viewModel.stopFollowing()
        onBack()
    }

}
