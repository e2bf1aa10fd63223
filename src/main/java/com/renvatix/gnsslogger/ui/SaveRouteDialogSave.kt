package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

/** Hands the entered name back to the caller with the flag cleared. */
internal class SaveRouteDialogSave(
    private val onSave: (String, Boolean) -> Unit,
    private val name: MutableState<String>,
) : () -> Unit {
    /**
     * Matches SaveRouteDialogSaveAndFollow except for the flag passed.
     */
    override fun invoke() = onSave(name.value, false)
}
