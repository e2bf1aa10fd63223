package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

/** Stores the filename as the user edits it. */
internal class SaveRouteDialogNameSetter(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Each edit replaces the whole value; nothing is trimmed or checked here.
        name.value = it
    }
}
