package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState
import com.renvatix.gnsslogger.domain.LatLon

/**
 * draft is captured at construction, so a new instance is needed when it changes.
 */
internal class DiscardOrConfirmAction(
    private val draft: List<LatLon>,
    private val viewModel: MainViewModel,
    private val discardingRouteState: MutableState<Boolean>,
) : () -> Unit {
    // An empty draft is dropped at once; otherwise the user is asked first.
    override fun invoke() {
        if (draft.isEmpty()) viewModel.discardDraft()
        else discardingRouteState.value = true
    }
}
