/*
 * Lets the user pick any document and preview or reject it as an import, all driven by one view
 * model's nullable pending state. ImportAction collects that state, starts the system picker and
 * hands the chosen URI to the view model's open. Whenever a pending state exists, it shows
 * ImportDialog. The dialog only draws that state, and the user's answer goes back to the view
 * model through confirm or dismiss.
 */
package com.renvatix.gnsslogger.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.domain.ImportResult
import java.time.ZoneId

/**
 * Import feature.
 *
 * [ImportAction] is a self-backed toolbar button: it owns its own view model
 * and state, launches the system document picker, and shows [ImportDialog]
 * while an opened file is pending.
 *
 * [ImportDialog] is the preview/validation popup: it summarises a file that
 * was read successfully, or explains why it could not be imported.
 */
@Composable
fun ImportAction(viewModel: ImportViewModel = viewModel()) {
    // A null state means no file is pending, so no dialog is drawn.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The picker yields a null URI when the user backs out, and then open is never called.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) viewModel.open(uri) }

    IconButton(onClick = { picker.launch(arrayOf("*/*")) }) {
        Icon(
            Icons.Filled.FileUpload,
            contentDescription = stringResource(R.string.action_import),
        )
    }

    // The dialog stays on screen until the view model sets state back to null, since confirm and
    // dismiss are passed on without any local closing.
    state?.let { pending ->
        ImportDialog(pending, viewModel::confirm, viewModel::dismiss)
    }
}

/**
 * Holds no state of its own: what it shows and what its buttons do come entirely from the caller.
 */
@Composable
fun ImportDialog(
    pending: ImportUiState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Raw Resources are needed because importSummaryLines and importProblemText are given them
    // directly instead of using stringResource.
    val resources = LocalContext.current.resources
    // Only the Ok branch offers onConfirm; the Failed dialog's single button calls onDismiss, so a
    // failed file cannot be confirmed from here.
    when (val result = pending.result) {
        is ImportResult.Ok -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(stringResource(R.string.import_title, pending.fileName)) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Times in the summary use the device's default zone, so the same file can
                    // read differently on devices set to other zones.
                    importSummaryLines(
                        resources, result.file, pending.fileName, ZoneId.systemDefault(),
                    ).forEach { line -> Text(line, fontWeight = FontWeight.Bold) }
                    Text(
                        stringResource(R.string.import_note),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = onConfirm) { Text(stringResource(R.string.action_import_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
            },
        )
        is ImportResult.Failed -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(stringResource(R.string.import_failed_title)) },
            text = { Text(importProblemText(resources, result.problem)) },
            confirmButton = {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
            },
        )
    }
}
