/*
 * Creates a fresh MutableState<Boolean> set to false for the permission-refused flag on each call.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PermissionRefusedStateInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
