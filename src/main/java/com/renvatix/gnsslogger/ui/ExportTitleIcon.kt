/*
 * Shows the share icon; the caller supplies its content description, so the label read by
 * accessibility services can differ per screen.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The export button's icon. */
@Composable
internal fun ExportTitleIcon(contentDescription: String) {
    Icon(Icons.Filled.Share, contentDescription = contentDescription)
}
