package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState

/** Shows the location formats dialog, or hides it when it is shown. */
internal class ToggleFormatsAction(private val showFormats: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showFormats.value = !showFormats.value
    }
}
