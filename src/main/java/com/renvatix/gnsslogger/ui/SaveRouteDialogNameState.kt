/*
 * Supplies a Compose state holder for the save-route filename.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** The filename starts blank. */
internal object SaveRouteDialogNameState : () -> MutableState<String> {
    /**
     * Each call creates a new holder.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
