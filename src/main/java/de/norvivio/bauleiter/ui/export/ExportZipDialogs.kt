/*
 * Builds the list of teams that can be picked for a ZIP export, and shows two dialogs: a picker
 * for the content kind and the teams, and a progress dialog for the run.
 * exportableTeamsForWohnungen returns Team rows of the kind the picker lists. The picker hands the
 * chosen teams and an ExportContentKind to onConfirm. Teams are matched and selected by email
 * without regard to case throughout. ExportProgressDialog keeps no state of its own; the caller
 * drives it through running, current, total, label and resultMessage.
 */
package de.norvivio.bauleiter.ui.export

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.export.ExportContentKind
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.components.BauleiterFilterChip

/**
 * Teams für die Auswahl im Export-ZIP: nur Zuweisungen zu den angegebenen [wohnungIds],
 * abgedeckt durch Team-Liste und/oder Zuweisungen. Zuweisungen ohne Team-Datensatz
 * erscheinen als Zeilen mit nur [de.norvivio.bauleiter.excel.AppointmentAssignment.teamName].
 */
fun exportableTeamsForWohnungen(
    teams: List<Team>,
    assignments: List<AppointmentAssignment>,
    wohnungIds: Set<Long>,
): List<Team> {
    // Only assignments for the requested Wohnungen count, so an empty wohnungIds set yields an
    // empty result.
    val relevant = assignments.filter { it.wohnungId in wohnungIds }
    // Roster teams keep the order of the teams list and appear once each, however many assignments
    // they have. A roster team with no relevant assignment is dropped.
    val fromRoster = teams.filter { team ->
        relevant.any { it.teamEmail.equals(team.email, ignoreCase = true) }
    }
    val extras = relevant
        .filter { a -> teams.none { it.email.equals(a.teamEmail, ignoreCase = true) } }
        .distinctBy { it.teamEmail.lowercase() }
        .map { Team(it.teamEmail, it.teamEmail, it.teamName) }
    // Roster teams come first, then the extra rows in assignment order.
    return fromRoster + extras
}

@Composable
fun ExportTeamPickerDialog(
    teams: List<Team>,
    onConfirm: (selected: List<Team>, contentKind: ExportContentKind) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on teams, so a new list resets the selection to every team selected. Emails are
    // lowercased so that membership checks ignore case.
    var selectedEmails by remember(teams) {
        mutableStateOf(teams.map { it.email.lowercase() }.toSet())
    }
    // Not keyed on teams, so the chosen content kind survives a change of the team list. It starts
    // at All.
    var contentKind by remember { mutableStateOf(ExportContentKind.All) }
    // The set only ever holds emails taken from the current teams, so while it is non-empty the
    // filtered list passed to onConfirm is non-empty too.
    val confirmEnabled = selectedEmails.isNotEmpty()

    // onConfirm receives the selected teams in their original list order. If two teams share an
    // email that differs only in case, both are included together.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(
                        teams.filter { it.email.lowercase() in selectedEmails },
                        contentKind,
                    )
                },
                enabled = confirmEnabled,
            ) {
                Text(tr("importData.exportContinue"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr("common.cancel"))
            }
        },
        title = {
            Text(tr("importData.exportSelectTeamsTitle"))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = tr("importData.exportContentKindLabel"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The three chips form a single-choice group: each onClick overwrites contentKind,
                // and each chip's selected flag is an equality test against it.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    BauleiterFilterChip(
                        selected = contentKind == ExportContentKind.All,
                        onClick = { contentKind = ExportContentKind.All },
                        label = { Text(tr("importData.exportContentAll")) },
                    )
                    BauleiterFilterChip(
                        selected = contentKind == ExportContentKind.ImagesOnly,
                        onClick = { contentKind = ExportContentKind.ImagesOnly },
                        label = { Text(tr("importData.exportContentImages")) },
                    )
                    BauleiterFilterChip(
                        selected = contentKind == ExportContentKind.PdfsOnly,
                        onClick = { contentKind = ExportContentKind.PdfsOnly },
                        label = { Text(tr("importData.exportContentPdfs")) },
                    )
                }
                Text(
                    text = tr("importData.exportSelectTeamsBody"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rebuilds the same full set that the dialog starts with.
                    TextButton(
                        onClick = {
                            selectedEmails = teams.map { it.email.lowercase() }.toSet()
                        },
                    ) {
                        Text(tr("importData.selectAll"))
                    }
                    TextButton(onClick = { selectedEmails = emptySet() }) {
                        Text(tr("importData.exportSelectNone"))
                    }
                }
                // Height is capped at 280dp and the column scrolls, so a long team list stays
                // inside the dialog.
                Column(
                    modifier = Modifier
                        .heightIn(max = 280.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Teams whose emails differ only in case share one entry in selectedEmails, so
                    // their checkboxes toggle together.
                    teams.forEach { team ->
                        val email = team.email.lowercase()
                        val checked = email in selectedEmails
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // A tap on the row flips the state using the checked value
                                    // read in this composition. The Checkbox path below uses the
                                    // value it reports. Both paths end with the same set.
                                    selectedEmails = if (checked) {
                                        selectedEmails - email
                                    } else {
                                        selectedEmails + email
                                    }
                                }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = checked,
                                onCheckedChange = { isChecked ->
                                    selectedEmails = if (isChecked) {
                                        selectedEmails + email
                                    } else {
                                        selectedEmails - email
                                    }
                                },
                            )
                            Column(modifier = Modifier.padding(start = 4.dp)) {
                                Text(
                                    team.displayName,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                // The email is shown as a second line only when it is non-blank
                                // and differs from the display name, ignoring case.
                                if (team.email.isNotBlank() &&
                                    !team.email.equals(team.displayName, ignoreCase = true)
                                ) {
                                    Text(
                                        team.email,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

@Composable
fun ExportProgressDialog(
    running: Boolean,
    /** Zeigt bei [running] einen Fortschrittsbalken ohne bekannten Stand. */
    indeterminate: Boolean,
    current: Int,
    total: Int,
    label: String,
    resultMessage: String?,
    onClose: () -> Unit,
) {
    // While running, dismiss requests are ignored and back press and outside taps are switched off
    // by the properties below. The dialog can only be left once the caller sets running to false.
    AlertDialog(
        onDismissRequest = { if (!running) onClose() },
        confirmButton = {
            if (!running) {
                // The close button exists only after the run has finished.
                TextButton(onClick = onClose) {
                    Text(tr("common.close"))
                }
            }
        },
        title = {
            Text(tr("importData.exportProgressTitle"))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Once the run is over, only resultMessage is shown; a null message renders as
                // empty text.
                if (running) {
                    // A total of zero or less falls back to the indeterminate bar, which also
                    // avoids dividing by zero.
                    if (indeterminate || total <= 0) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    } else {
                        // For example, current 3 and total 12 give 0.25. A current above total is
                        // clamped to 1, and a negative current is clamped to 0.
                        LinearProgressIndicator(
                            progress = (current.toFloat() / total).coerceIn(0f, 1f),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // The counter text depends only on total, so an indeterminate bar with a
                    // positive total still shows "current of total".
                    Text(
                        text = if (total > 0) {
                            tr(
                                "importData.exportDownloadingProgress",
                                current,
                                total,
                                label,
                            )
                        } else {
                            label
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                else Text(text = resultMessage.orEmpty(), style = MaterialTheme.typography.bodyMedium)
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !running,
            dismissOnClickOutside = !running,
        ),
    )
}
