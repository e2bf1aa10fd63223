/*
 * Two icons with labels from string resources for accessibility: TrashGlyph shows the delete icon
 * labelled with the delete action, and StopGlyph the close icon labelled with the cancel action.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvatix.gnsslogger.R

/** The delete icon. */
@Composable
fun TrashGlyph() {
    Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.action_delete))
}

/** The cancel icon. */
@Composable
fun StopGlyph() {
    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_cancel))
}
