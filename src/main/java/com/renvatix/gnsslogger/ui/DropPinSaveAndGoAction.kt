/*
 * Calls onSave with the typed name and true.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

internal class DropPinSaveAndGoAction(
    private val onSave: (String, Boolean) -> Unit,
    private val nameState: MutableState<String>,
    private val defaultName: String,
) : () -> Unit {
    override fun invoke() {
        // Blank input such as "  " is replaced by defaultName.
        onSave(nameState.value.ifBlank { defaultName }, true)
    }
}
