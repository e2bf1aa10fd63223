/*
 * Zero-argument callback that forwards to the view model's pauseRecording.
 */
package com.renvatix.gnsslogger.ui

internal class PauseRecordingAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.pauseRecording()
}
