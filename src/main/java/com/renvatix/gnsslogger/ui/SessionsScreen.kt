/*
 * Lists saved recording sessions and lets the user open one or select several for deletion. Rows
 * come from the view model's `sessions` flow, which is null until loaded, so the body switches
 * between a loading message, an empty message and the list. The selection is a set of session ids
 * kept in saveable state. The top bar's title and actions, each row's checkbox and the delete
 * dialog all read that one set. Confirming the dialog hands the set to `viewModel.delete` and then
 * clears it.
 */
package com.renvatix.gnsslogger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvatix.gnsslogger.R
import com.renvatix.gnsslogger.data.SessionSummary
import com.renvatix.gnsslogger.domain.Display
import java.time.ZoneId

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionsScreen(
    viewModel: SessionsViewModel,
    onBack: () -> Unit,
    onOpen: (Long) -> Unit,
) {
    // Collection follows the lifecycle, so updates only arrive while the screen is at least
    // started; each new list recomposes the body.
    val sessions by viewModel.sessions.collectAsStateWithLifecycle()
    // Holds ids rather than rows, so a selection survives rotation or process recreation through
    // `rememberSaveable`. It may still name ids that later disappear from the list.
    var selected by rememberSaveable { mutableStateOf<Set<Long>>(emptySet()) }
    // The dialog flag is saved too, so an open confirmation reopens after recreation with the same
    // selection.
    var confirmDelete by rememberSaveable { mutableStateOf(false) }

    Scaffold(topBar = {
        TopAppBar(
            title = {
                Text(
                    if (selected.isEmpty()) stringResource(R.string.recordings_title)
                    else stringResource(R.string.recordings_selected, selected.size),
                )
            },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            },
            actions = {
                if (selected.isEmpty()) ImportAction()
                if (selected.isNotEmpty()) IconButton(onClick = { confirmDelete = true }) {
                    TrashGlyph()
                }
            },
        )
    }) { padding ->
        // null while the list is still loading
        val list = sessions
        // Null is tested before empty: an empty message is shown only once loading has finished
        // with no sessions.
        when {
            list == null -> Message(stringResource(R.string.recordings_loading), Modifier.padding(padding))
            list.isEmpty() -> Message(stringResource(R.string.recordings_empty), Modifier.padding(padding))
            else -> LazyColumn(Modifier.padding(padding).fillMaxSize()) {
                // Keying rows by id keeps each row's composition attached to its session when
                // items are removed or reordered.
                items(list, key = { it.id }) { session ->
                    SessionRow(
                        session = session,
                        selected = session.id in selected,
                        onOpen = { onOpen(session.id) },
                        onSelect = { checked -> selected = if (checked) selected + session.id else selected - session.id },
                    )
                    HorizontalDivider()
                }
            }
        }
    }

    // Dismissing keeps the selection; only confirming deletes and empties it, which also switches
    // the top bar back to its default title and import action.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text(pluralStringResource(R.plurals.delete_recordings_title, selected.size, selected.size)) },
        text = { Text(stringResource(R.string.delete_body)) },
        confirmButton = {
            TextButton(onClick = {
                viewModel.delete(selected)
                selected = emptySet()
                confirmDelete = false
            }) { TrashGlyph() }
        },
        dismissButton = {
            TextButton(onClick = { confirmDelete = false }) { StopGlyph() }
        },
    )
}

/**
 * Builds one list row: the start time as headline, then point count and duration, with a checkbox
 * that reports toggles instead of opening the session.
 */
@Composable
private fun SessionRow(
    session: SessionSummary,
    selected: Boolean,
    onOpen: () -> Unit,
    onSelect: (Boolean) -> Unit,
) {
    // Copied into a local so the null check below can smart-cast it for the subtraction.
    val endedAt = session.endedAt
    ListItem(
        modifier = Modifier.clickable(onClick = onOpen),
        headlineContent = {
            Text(Display.dateTime(session.startedAt, ZoneId.systemDefault()))
        },
        supportingContent = {
            val context = LocalContext.current
            val points = pointCountText(context.resources, session.pointCount)
            val duration = if (endedAt == null) stringResource(R.string.recording_now)
            else Display.duration(endedAt - session.startedAt)
            val summary = stringResource(R.string.recording_row_summary, points, duration)
            Text(
                if (session.importedFrom == null) summary
                else stringResource(R.string.recording_row_imported, summary),
            )
        },
        trailingContent = {
            Checkbox(checked = selected, onCheckedChange = onSelect)
        },
    )
}

/**
 * Fills the given area and centres padded, centred text. Callers pass the scaffold padding through
 * `modifier`.
 */
@Composable
fun Message(text: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}
