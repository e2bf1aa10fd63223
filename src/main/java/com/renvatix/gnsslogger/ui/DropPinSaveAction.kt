/*
 * Save handler of MainScreen's pin dialog; its false second argument becomes goTo in
 * viewModel.dropPin, so the pin is saved without going to it.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

internal class DropPinSaveAction(
    private val onSave: (String, Boolean) -> Unit,
    private val nameState: MutableState<String>,
    private val defaultName: String,
) : () -> Unit {
    override fun invoke() {
        // Same blank-name fallback as DropPinSaveAndGoAction, but passes false.
        onSave(nameState.value.ifBlank { defaultName }, false)
    }
}
