/*
 * Zero-argument callback that forwards to the view model's nextStop.
 */
package com.renvatix.gnsslogger.ui

internal class NextStopAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.nextStop()
}
