/*
 * Composable list-item content for one route. It wires a RouteHeader to two fresh click handlers:
 * one follows the route and leaves the screen, the other stores the route in the shared deleting
 * state.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvatix.gnsslogger.domain.Route

/** List item showing the header of one route. */
internal class RouteItemContent(private val route: Route, private val viewModel: WaypointsViewModel, private val onBack: () -> Unit, private val deleting: MutableState<Route?>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        RouteHeader(route, FollowRouteAction(viewModel, route, onBack), DeleteRouteAction(route, deleting))
    }

}
