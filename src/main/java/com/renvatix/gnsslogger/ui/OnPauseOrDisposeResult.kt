package com.renvatix.gnsslogger.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult

/**
 * Handed back from a lifecycle resume effect as its pause-or-dispose step.
 */
class OnPauseOrDisposeResult : LifecyclePauseOrDisposeEffectResult {
    // Nothing to undo on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
    }
}
