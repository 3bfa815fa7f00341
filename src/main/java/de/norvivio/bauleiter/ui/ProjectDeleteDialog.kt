/*
 * Shows a confirmation dialog where the user picks which local and cloud parts of a project to
 * remove. Deletion unlocks only once at least one part is chosen and a typed phrase matches. The
 * checkbox flags and the typed text are remembered per project id. The flags feed both the enable
 * check and a ProjectDeleteOptions value that holds the three cloud choices. Pressing the button
 * starts deleteProjectWithCloud in the dialog's coroutine scope. Every input, the cancel button
 * and outside dismissal stay locked while isDeleting is true.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.firestore.ProjectDeleteOptions
import de.norvivio.bauleiter.i18n.LocalAppLanguage
import de.norvivio.bauleiter.i18n.tr

import kotlinx.coroutines.launch

/**
 * Löschen-Dialog mit Optionen:
 *  - Lokale Daten
 *  - Cloud-Projekt
 *  - Cloud-Fotos
 *  - Cloud-PDFs
 *
 * Bestätigung über Tippfeld (aus dem Archiv mit eigener Bestätigungsphrase).
 * Standardmäßig ist alles vorausgewählt.
 */
@Composable
fun ProjectDeleteDialog(
    project: Project,
    authRepository: AuthRepository?,
    fromArchive: Boolean = false,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit
) {
    // Keyed on project.id, so showing the dialog for a different project starts again from an
    // empty phrase and all four options checked.
    var deleteConfirmText by remember(project.id) { mutableStateOf("") }
    // The local flag is kept as a raw MutableState holder as well as a delegate, so the holder
    // itself can be passed to deleteProjectWithCloud, which can then change it from outside this
    // composable.
    val deleteLocalState = remember(project.id) { mutableStateOf(true) }
    var deleteLocal by deleteLocalState
    var deleteCloudProject by remember(project.id) { mutableStateOf(true) }
    var deletePhotos by remember(project.id) { mutableStateOf(true) }
    var deletePdfs by remember(project.id) { mutableStateOf(true) }
    // Progress and error are remembered without a key, so they survive a change of project.id.
    // Their holders are also passed on, which lets the delete call flip the progress flag and
    // publish an error message here.
    val isDeletingState = remember { mutableStateOf(false) }
    val isDeleting by isDeletingState
    val deleteErrorState = remember { mutableStateOf<String?>(null) }
    var deleteError by deleteErrorState
    val scope = rememberCoroutineScope()
    val language = LocalAppLanguage.current

    // Runs again whenever project.id changes and resets every choice. It also clears deleteError,
    // which the keyed remember calls above would not reset.
    LaunchedEffect(project.id) {
        deleteConfirmText = ""
        deleteLocal = true
        deleteCloudProject = true
        deletePhotos = true
        deletePdfs = true
        deleteError = null
    }

    // If all four boxes are unchecked, this is false, the delete button stays disabled and the
    // "select at least one" hint appears.
    val anythingSelected = deleteLocal || deleteCloudProject || deletePhotos || deletePdfs
    // Rebuilt on every recomposition from the current checkboxes; the arguments are positional in
    // the order project, photos, PDFs. The local choice is not part of it and travels separately
    // through deleteLocalState.
    val cloudOptions = ProjectDeleteOptions(
        deleteCloudProject,
        deletePhotos,
        deletePdfs
    )

    // The archive path asks for a different, stronger phrase. The same string is used for the
    // instruction text, the placeholder and the match below.
    val requiredText = if (fromArchive) tr("projectDelete.confirmPhraseDeletePermanently")
    else tr("projectDelete.confirmPhraseDelete")
    // Surrounding spaces and letter case are ignored, so typing the phrase in lower case with a
    // trailing space still counts. The check also fails while a delete is running, which blocks a
    // second launch.
    val canDelete = anythingSelected &&
            deleteConfirmText.trim().equals(requiredText, ignoreCase = true) &&
            !isDeleting

    // Tapping outside or pressing back is ignored while deleting, so the dialog cannot vanish in
    // the middle of the operation.
    AlertDialog(
        onDismissRequest = { if (!isDeleting) onDismiss() },
        title = {
            Text(
                text = if (fromArchive) tr("projectDelete.archivedTitle") else tr("projectDelete.title"),
                color = MaterialTheme.colorScheme.error
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The extra warning card appears only when the project is opened from the archive.
                if (fromArchive) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.45f)
                        )
                    ) {
                        Text(
                            tr("projectDelete.archivedWarning1") + " " + tr("projectDelete.archivedWarning2"),
                            modifier = Modifier.padding(12.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
                Text(
                    tr("projectDelete.chooseOptions", project.sheetName),
                    style = MaterialTheme.typography.bodyMedium
                )
                // Only the local and cloud-project options carry a detail line; the photo and PDF
                // rows pass none.
                DeleteOptionRow(
                    label = tr("projectDelete.optionLocal"),
                    checked = deleteLocal,
                    enabled = !isDeleting,
                    onCheckedChange = { deleteLocal = it },
                    detail = tr("projectDelete.optionLocalDetail")
                )
                DeleteOptionRow(
                    label = tr("projectDelete.optionCloudProject"),
                    checked = deleteCloudProject,
                    enabled = !isDeleting,
                    onCheckedChange = { deleteCloudProject = it },
                    detail = tr("projectDelete.optionCloudProjectDetail")
                )
                DeleteOptionRow(
                    label = tr("projectDelete.optionCloudPhotos"),
                    checked = deletePhotos,
                    enabled = !isDeleting,
                    onCheckedChange = { deletePhotos = it }
                )
                DeleteOptionRow(
                    label = tr("projectDelete.optionCloudPdfs"),
                    checked = deletePdfs,
                    enabled = !isDeleting,
                    onCheckedChange = { deletePdfs = it }
                )
                // Shown as soon as every option is cleared, as a hint for why the button is
                // disabled.
                if (!anythingSelected) {
                    Text(
                        tr("projectDelete.selectAtLeastOne"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    tr("projectDelete.cannotUndo"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    tr("projectDelete.typeToConfirm", requiredText),
                    style = MaterialTheme.typography.bodySmall
                )
                // Locked during deletion so the phrase cannot change while the request runs.
                OutlinedTextField(
                    value = deleteConfirmText,
                    onValueChange = { deleteConfirmText = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isDeleting,
                    placeholder = { Text(requiredText) },
                    singleLine = true
                )
                // Stays visible as long as the delete call leaves isDeletingState true.
                if (isDeleting) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // Copied to a local val because a delegated property cannot be smart-cast to
                // non-null.
                val err = deleteError
                if (err != null) {
                    Text(
                        text = err,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    scope.launch {
                        // Cloud first; any cloud failure keeps the local project so the user can retry.
                        deleteProjectWithCloud(cloudOptions, authRepository, language, project, onDeleted, isDeletingState, deleteErrorState, deleteLocalState)
                    }
                },
                enabled = canDelete,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                )
            ) {
                // The button label follows the same archive split as the title and the phrase.
                Text(if (fromArchive) tr("projectDelete.deletePermanently") else tr("common.delete"))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isDeleting
            ) {
                Text(tr("common.cancel"))
            }
        }
    )
}

/**
 * Renders one delete choice as a full-width row with a checkbox, a label and an optional smaller
 * detail line. Tapping either the row or the box reports the inverted checked value to the caller.
 */
@Composable
fun DeleteOptionRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    detail: String? = null
) {
    // The whole row toggles the option, not just the checkbox.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onCheckedChange(!checked) },
        verticalAlignment = Alignment.Top
    ) {
        // Passing null as the handler when disabled leaves the box inert. Together with
        // clickable(enabled), this means neither the box nor the row reacts during deletion.
        Checkbox(
            checked = checked,
            onCheckedChange = if (enabled) onCheckedChange else null,
            enabled = enabled
        )
        // With the row aligned to the top, this 12dp offset lines the label up with the checkbox
        // instead of sitting above it.
        Column(modifier = Modifier.padding(top = 12.dp)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            // Without a detail string, only the label is drawn and no empty line is added.
            detail?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
