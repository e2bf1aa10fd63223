/*
 * Discards the draft through the view model, then clears the discard-route flag so the
 * confirmation state ends.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

internal class DiscardRouteAction(
    private val viewModel: MainViewModel,
    private val discardingRouteState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.discardDraft()
        discardingRouteState.value = false
    }
}
