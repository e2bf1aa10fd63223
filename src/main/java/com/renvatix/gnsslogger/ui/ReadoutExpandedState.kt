/*
 * Supplies a Compose state holder for the readout's expanded flag.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** The readout starts collapsed. */
internal object ReadoutExpandedState : () -> MutableState<Boolean> {
    /**
     * Each call creates a new holder.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
