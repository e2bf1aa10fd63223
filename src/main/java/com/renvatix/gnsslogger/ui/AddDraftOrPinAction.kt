/*
 * Sends a chosen LatLon either into the route draft or into the pin state.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState
import com.renvatix.gnsslogger.domain.LatLon

internal class AddDraftOrPinAction(
    private val draft: List<LatLon>?,
    private val viewModel: MainViewModel,
    private val pinState: MutableState<LatLon?>,
) : (LatLon) -> Unit {
    override fun invoke(it: LatLon) {
        // Any non-null draft, even an empty list, takes the point instead of the pin.
        if (draft != null) {
            viewModel.addDraftStop(it)
        } else {
            pinState.value = it
        }
    }
}
