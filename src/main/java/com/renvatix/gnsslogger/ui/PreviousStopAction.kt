/*
 * Zero-argument callback that forwards to the view model's previousStop.
 */
package com.renvatix.gnsslogger.ui

internal class PreviousStopAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.previousStop()
}
