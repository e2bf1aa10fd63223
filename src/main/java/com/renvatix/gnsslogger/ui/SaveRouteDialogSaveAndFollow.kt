package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

/** Hands the entered name back to the caller with the flag set. */
internal class SaveRouteDialogSaveAndFollow(
    private val onSave: (String, Boolean) -> Unit,
    private val name: MutableState<String>,
) : () -> Unit {
    /**
     * Reads the name when invoked, so the latest edit is included.
     */
    override fun invoke() = onSave(name.value, true)
}
