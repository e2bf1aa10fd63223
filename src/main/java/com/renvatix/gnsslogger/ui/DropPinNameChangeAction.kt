/*
 * Writes each edited name string straight into the shared name state, unchanged.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

internal class DropPinNameChangeAction(private val nameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        nameState.value = it
    }
}
