/*
 * Gives long-press haptic feedback, then asks the view model to stop recording.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class StopRecordingAction(
    private val haptics: HapticFeedback,
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        // The haptic comes first, before stopRecording runs.
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        viewModel.stopRecording()
    }
}
