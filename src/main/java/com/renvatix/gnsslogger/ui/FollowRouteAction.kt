/*
 * Click handler that asks the view model to follow its route, then leaves the screen through
 * onBack.
 */
package com.renvatix.gnsslogger.ui

import com.renvatix.gnsslogger.domain.Route

internal class FollowRouteAction(private val viewModel: WaypointsViewModel, private val route: Route, private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() {
        viewModel.follow(route)
        onBack()
    }

}
