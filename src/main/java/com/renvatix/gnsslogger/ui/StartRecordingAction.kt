/*
 * Starts recording after a long-press haptic, unless notification permission must be asked for
 * first.
 */
package com.renvatix.gnsslogger.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class StartRecordingAction(
    private val haptics: HapticFeedback,
    private val context: Context,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        // Feedback fires on every call, whichever branch follows.
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // When needsNotificationPermission is true, startRecording is not called here; only the
        // permission request is launched.
        if (needsNotificationPermission(context)) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            viewModel.startRecording()
        }
    }
}
