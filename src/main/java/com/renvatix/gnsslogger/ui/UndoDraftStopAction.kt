/*
 * Zero-argument callback that forwards to the view model's undoDraftStop.
 */
package com.renvatix.gnsslogger.ui

internal class UndoDraftStopAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.undoDraftStop()
}
