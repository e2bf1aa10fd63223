/*
 * Zero-argument callback that forwards to the view model's resumeRecording.
 */
package com.renvatix.gnsslogger.ui

internal class ResumeRecordingAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() = viewModel.resumeRecording()
}
