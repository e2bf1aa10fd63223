package com.renvatix.gnsslogger.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renvatix.gnsslogger.CrashLog
import com.renvatix.gnsslogger.R

/**
 * If CrashLog has a pending crash report, offer to share it. Share moves the
 * report to exports and shares it as plain text; Dismiss discards it.
 */
@Composable
private fun CrashReportDialog() {
    val context = LocalContext.current
    // The pending check runs once when this enters composition. Only the buttons clear it, so the
    // dialog stays up until the user picks one.
    var pending by remember { mutableStateOf(CrashLog.pending(context) != null) }
    // With no pending report, nothing is composed.
    if (!pending) return
    // stringResource can only be called during composition, so the title is read here for the
    // Share click handler to reuse.
    val title = stringResource(R.string.crash_title)
    AlertDialog(
        onDismissRequest = { /* force a choice: Share or Dismiss */ },
        title = { Text(title) },
        text = { Text(stringResource(R.string.crash_message)) },
        confirmButton = {
            TextButton(onClick = {
                val report = CrashLog.moveToExports(context)
                if (report != null) shareFile(context, report, "text/plain", title)
                pending = false
            }) { Text(stringResource(R.string.crash_share)) }
        },
        dismissButton = {
            TextButton(onClick = {
                CrashLog.discard(context)
                pending = false
            }) { Text(stringResource(R.string.crash_dismiss)) }
        },
    )
}
