/*
 * Zero-argument callback that forwards to the view model's dismissBatteryNotice.
 */
package com.renvatix.gnsslogger.ui

internal class DismissBatteryNoticeAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissBatteryNotice()
}
