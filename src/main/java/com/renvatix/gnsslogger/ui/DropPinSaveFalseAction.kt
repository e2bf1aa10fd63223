package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

internal class DropPinSaveFalseAction(
    private val onSave: (String, Boolean) -> Unit,
    private val nameState: MutableState<String>,
    private val defaultName: String,
) : () -> Unit {
    override fun invoke() {
        val name = nameState.value
        // Same blank-name fallback as the true variant, but passes false.
        onSave(name.ifBlank { defaultName }, false)
    }
}
