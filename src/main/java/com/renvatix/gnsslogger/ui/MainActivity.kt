package com.renvatix.gnsslogger.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The entire UI comes from MainActivityContent through Compose, and no layout is inflated.
        setContent { MainActivityContent() }
    }

    internal companion object {
        const val SCREEN_MAIN = "main"
        const val SCREEN_SESSIONS = "sessions"
        const val SCREEN_WAYPOINTS = "waypoints"
        const val SCREEN_SETTINGS = "settings"
        const val SCREEN_DETAIL = "detail"
    }
}

/**
 * If CrashLog has a pending crash report, offer to share it. Share moves the
 * report to exports and shares it as plain text; Dismiss discards it.
 */
@Composable
internal fun CrashReportDialog() {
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
        text = { Text(stringResource(R.string.crash_body)) },
        confirmButton = {
            TextButton(onClick = {
                val report = CrashLog.moveToExports(context)
                if (report != null) shareFile(context, report, "text/plain", title)
                pending = false
            }) { Text(stringResource(R.string.action_share_report)) }
        },
        dismissButton = {
            TextButton(onClick = {
                CrashLog.discard(context)
                pending = false
            }) { Text(stringResource(R.string.action_dismiss)) }
        },
    )
}
