/*
 * Zero-argument callback that forwards to the view model's stopGuidance.
 */
package com.renvatix.gnsslogger.ui

internal class StopGuidanceAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.stopGuidance()
}
