/*
 * Provides the Compose controls for attaching photos and PDFs to a Termin and for deleting its
 * media, plus a suspend helper that reloads the photos. The toolbar keeps busy, status and error
 * values in remembered MutableState holders and passes the holders themselves to the upload
 * helpers, which write into them while the UI reads them back through delegates. Photo uploads
 * first go through an options dialog that collects before/after, the scope and, when needed, a
 * position id; PDF uploads start at once. The delete button asks for confirmation before it
 * launches its helper. refreshPhotos loads photos under every id variant of an appointment, marks
 * the upload as seen and then hands the result to the caller.
 */
package de.norvivio.bauleiter.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.Position
import de.norvivio.bauleiter.firestore.MediaKind
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.WohnungPhotos
import de.norvivio.bauleiter.firestore.appointmentIdVariants
import de.norvivio.bauleiter.firestore.getWohnungPhotosBatch
import de.norvivio.bauleiter.firestore.resolveWohnungPhotos
import de.norvivio.bauleiter.i18n.LocalAppLanguage
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.media.MediaUploadScope
import de.norvivio.bauleiter.media.PhotoBeforeAfter
import de.norvivio.bauleiter.notifications.markAppointmentUploadSeen
import de.norvivio.bauleiter.ui.components.SecondaryButton

import kotlinx.coroutines.launch

/**
 * Upload toolbar for one appointment: two buttons start the photo and PDF flows, and below them it
 * shows a spinner with status, or the last status, plus any error. The caller owns photos; new
 * values come back only through onPhotosUpdated.
 */
@Composable
fun WohnungMediaUploadToolbar(
    /** Termin, dem die Medien zugeordnet werden. */
    uploadAppointmentId: String,
    projectId: Long,
    assignment: AppointmentAssignment,
    team: Team,
    positionen: List<Position>,
    photos: WohnungPhotos,
    firebaseIdToken: String,
    onPhotosUpdated: (WohnungPhotos) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uploads run in this composition-bound scope, so they are cancelled if the toolbar leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The language is read here, during composition, because the helpers run inside coroutines
    // where CompositionLocals cannot be read.
    val language = LocalAppLanguage.current
    var photoDialogVisible by remember { mutableStateOf(false) }
    // Holders, because the upload helpers report through them.
    val uploadingState = remember { mutableStateOf(false) }
    // Reading through the delegate makes the toolbar recompose whenever a helper writes to
    // uploadingState.
    val uploading by uploadingState
    val statusState = remember { mutableStateOf<String?>(null) }
    val status by statusState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons are disabled while an upload runs, so a second upload cannot start
            // until uploadingState is false again.
            SecondaryButton(
                onClick = { photoDialogVisible = true },
                enabled = !uploading,
                modifier = Modifier.weight(1f),
            ) {
                Text(tr("mediaUpload.uploadPhotos"))
            }
            // The PDF button opens no dialog; it launches the helper directly with the current
            // photos.
            SecondaryButton(
                onClick = {
                    scope.launch {
                        uploadPickedPdfWithFeedback(
                            language = language,
                            photos = photos,
                            uploadAppointmentId = uploadAppointmentId,
                            team = team,
                            firebaseIdToken = firebaseIdToken,
                            isBusy = uploadingState,
                            errorMessage = errorState,
                            statusMessage = statusState,
                            projectId = projectId,
                            assignment = assignment,
                            onPhotosUpdated = onPhotosUpdated,
                        )
                    }
                },
                enabled = !uploading,
                modifier = Modifier.weight(1f),
            ) {
                Text(tr("mediaUpload.uploadPdf"))
            }
        }
        // While busy, the spinner row shows status, or a generic uploading text when status is
        // still null.
        if (uploading) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.height(20.dp))
                Text(status ?: tr("mediaUpload.uploading"), style = MaterialTheme.typography.bodySmall)
            }
        } else {
            // Once the upload has finished, any status left by the helper stays visible in the
            // primary color until a helper overwrites it.
            status?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
        }
        // The error is shown whether or not an upload is running, so it can appear next to a
        // status.
        error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
    }

    // The dialog sits outside the Column, so it adds nothing to the toolbar's layout.
    if (photoDialogVisible) {
        PhotoUploadOptionsDialog(
            positionen = positionen,
            onDismiss = { photoDialogVisible = false },
            onConfirm = { ba, scopeChoice, posId ->
                photoDialogVisible = false
                scope.launch {
                    // The dialog is hidden before this coroutine starts, so it never stays open
                    // while the upload runs.
                    uploadPickedPhotosWithFeedback(
                        language = language,
                        uploadAppointmentId = uploadAppointmentId,
                        team = team,
                        beforeAfter = ba,
                        uploadScope = scopeChoice,
                        positionId = posId,
                        firebaseIdToken = firebaseIdToken,
                        isBusy = uploadingState,
                        errorMessage = errorState,
                        statusMessage = statusState,
                        projectId = projectId,
                        assignment = assignment,
                        onPhotosUpdated = onPhotosUpdated,
                    )
                }
            },
        )
    }
}

/**
 * Collects the choices for a photo upload and reports them through onConfirm. Only the confirm
 * button calls it, and it always passes a null position id for the Wohnung scope.
 */
@Composable
private fun PhotoUploadOptionsDialog(
    positionen: List<Position>,
    onDismiss: () -> Unit,
    onConfirm: (PhotoBeforeAfter, MediaUploadScope, positionId: String?) -> Unit,
) {
    // After is preselected, so confirming at once uploads "after" photos.
    var beforeAfter by remember { mutableStateOf(PhotoBeforeAfter.After) }
    // With no positions, only the Wohnung scope is possible. Because remember has no keys, this
    // value is fixed when the dialog first composes.
    var useWohnungScope by remember { mutableStateOf(positionen.isEmpty()) }
    // The first position is preselected as a string id, or null when the list is empty. Ids are
    // compared as strings from here on.
    var selectedPositionId by remember {
        mutableStateOf(positionen.firstOrNull()?.id?.toString())
    }
    var positionMenuExpanded by remember { mutableStateOf(false) }

    // Null when the stored id matches no current position; the anchor field then shows an empty
    // string.
    val selectedPosition = positionen.find { it.id.toString() == selectedPositionId }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("mediaUpload.pickPhotosTitle")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = beforeAfter == PhotoBeforeAfter.Before,
                        onClick = { beforeAfter = PhotoBeforeAfter.Before },
                    )
                    Text(tr("mediaUpload.before"))
                    Spacer(modifier = Modifier.padding(horizontal = 8.dp))
                    RadioButton(
                        selected = beforeAfter == PhotoBeforeAfter.After,
                        onClick = { beforeAfter = PhotoBeforeAfter.After },
                    )
                    Text(tr("mediaUpload.after"))
                }
                // The scope radio row and the position picker appear only when there are positions
                // to choose from.
                if (positionen.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = !useWohnungScope,
                            onClick = { useWohnungScope = false },
                        )
                        Text(tr("mediaUpload.selectWindow"))
                        Spacer(modifier = Modifier.padding(horizontal = 8.dp))
                        RadioButton(
                            selected = useWohnungScope,
                            onClick = { useWohnungScope = true },
                        )
                        Text(tr("mediaUpload.wohnungGeneral"))
                    }
                    if (!useWohnungScope) {
                        // The picker is shown only for window scope, but selectedPositionId is
                        // kept when the user switches to general and back.
                        ExposedDropdownMenuBox(
                            expanded = positionMenuExpanded,
                            onExpandedChange = { positionMenuExpanded = it },
                        ) {
                            // A read-only text field serves as the menu anchor and shows the label
                            // of the chosen position.
                            OutlinedTextField(
                                value = selectedPosition?.let { windowUploadLabel(it) } ?: "",
                                onValueChange = {},
                                readOnly = true,
                                label = { Text(tr("mediaUpload.selectWindow")) },
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = positionMenuExpanded)
                                },
                                modifier = Modifier
                                    .menuAnchor()
                                    .fillMaxWidth(),
                            )
                            DropdownMenu(
                                expanded = positionMenuExpanded,
                                onDismissRequest = { positionMenuExpanded = false },
                            ) {
                                // Picking an item stores its id as a string and closes the menu.
                                positionen.forEach { pos ->
                                    DropdownMenuItem(
                                        text = { Text(windowUploadLabel(pos)) },
                                        onClick = {
                                            selectedPositionId = pos.id.toString()
                                            positionMenuExpanded = false
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val scopeChoice = if (useWohnungScope || positionen.isEmpty()) {
                        // Example: positions exist and the user picked the window scope with id
                        // "12", so the scope is Fenster and onConfirm gets "12". With general
                        // chosen, or no positions, it is Wohnung with null. The button is enabled
                        // for Fenster only while the selected id is not null or blank.
                        MediaUploadScope.Wohnung
                    } else {
                        MediaUploadScope.Fenster
                    }
                    val posId = if (scopeChoice == MediaUploadScope.Fenster) selectedPositionId else null
                    onConfirm(beforeAfter, scopeChoice, posId)
                },
                enabled = useWohnungScope || positionen.isEmpty() || !selectedPositionId.isNullOrBlank(),
            ) { Text(tr("common.save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("common.cancel")) } },
    )
}

/**
 * The position number is converted with toInt before formatting, so the label reads "Pos. 3 – "
 * followed by raum.
 */
private fun windowUploadLabel(pos: Position): String =
    "Pos. ${pos.position.toInt()} – ${pos.raum}"

/**
 * Delete link for one media entry. A confirmation dialog guards the delete. kind, scope,
 * positionId and beforeAfter are passed unchanged to the helper, and the null defaults let callers
 * leave out whatever does not apply.
 */
@Composable
fun MediaDeleteButton(
    proxyUrl: String,
    appointmentId: String,
    firebaseIdToken: String,
    kind: MediaKind,
    scope: MediaUploadScope? = null,
    positionId: String? = null,
    beforeAfter: PhotoBeforeAfter? = null,
    onDeleted: () -> Unit,
) {
    // The delete coroutine runs in this scope and is cancelled if the button leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val language = LocalAppLanguage.current
    var confirmVisible by remember { mutableStateOf(false) }
    // A MutableState holder, so the delete helper can write its error message and the button shows
    // it.
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    TextButton(onClick = { confirmVisible = true }) {
        Text(tr("mediaUpload.delete"), color = MaterialTheme.colorScheme.error)
    }
    // A failed delete leaves its message under the button. onDeleted is only handed to
    // deleteAppointmentMediaWithFeedback, which decides when it runs.
    error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }

    // Confirming closes the dialog before the coroutine launches. Dismissing it, or pressing
    // cancel, only closes it.
    if (confirmVisible) {
        AlertDialog(
            onDismissRequest = { confirmVisible = false },
            title = { Text(tr("mediaUpload.delete")) },
            text = { Text(tr("mediaUpload.deleteConfirm")) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmVisible = false
                        coroutineScope.launch {
                            // The language and the error holder are captured here, because the
                            // helper runs outside composition.
                            deleteAppointmentMediaWithFeedback(
                                appointmentId = appointmentId,
                                kind = kind,
                                firebaseIdToken = firebaseIdToken,
                                scope = scope,
                                positionId = positionId,
                                beforeAfter = beforeAfter,
                                proxyUrl = proxyUrl,
                                onDeleted = onDeleted,
                                language = language,
                                errorMessage = errorState,
                            )
                        }
                    },
                ) { Text(tr("mediaUpload.delete"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmVisible = false }) { Text(tr("common.cancel")) } },
        )
    }
}

/**
 * Reloads the apartment's photos from every appointment id variant. It marks the upload for
 * uploadAppointmentId as seen and passes the result to onPhotosUpdated.
 */
suspend fun refreshPhotos(
    projectId: Long,
    team: Team,
    assignment: AppointmentAssignment,
    firebaseIdToken: String,
    uploadAppointmentId: String,
    onPhotosUpdated: (WohnungPhotos) -> Unit,
) {
    // An appointment's photos can be stored under several ids, so all variants derived from the
    // project, team and assignment are queried together.
    val variants = appointmentIdVariants(projectId, team, assignment)
    // When the batch fetch fails, the function returns at once: nothing is marked as seen and the
    // callback is not called, so the caller keeps its old photos.
    val map = getWohnungPhotosBatch(variants, firebaseIdToken).getOrElse { return }
    // When nothing resolves, an empty WohnungPhotos is used instead, so the caller receives an
    // empty set rather than keeping stale photos.
    val updated = resolveWohnungPhotos(map, variants) ?: WohnungPhotos(emptyList(), emptyList())
    // Upload-Hinweis für diesen Termin als gesehen markieren.
    markAppointmentUploadSeen(uploadAppointmentId, updated)
    // The callback runs last, after the seen marker has been set from the same data.
    onPhotosUpdated(updated)
}
