/*
 * Lets the user pick photo files and uploads them to an appointment in one call, tagged with a
 * before/after marker, an upload scope and an optional position id. On success it reloads the
 * appointment's media for the caller. It updates the shared busy, error and status states in the
 * same order as the PDF upload.
 */
package de.norvivio.bauleiter.ui.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState

import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.WohnungPhotos
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.media.MediaUploadScope
import de.norvivio.bauleiter.media.PhotoBeforeAfter
import de.norvivio.bauleiter.media.pickPhotoFilesForUpload
import de.norvivio.bauleiter.media.uploadLocalPhotoFiles

suspend fun uploadPickedPhotosWithFeedback(
    language: AppLanguage,
    uploadAppointmentId: String,
    team: Team,
    beforeAfter: PhotoBeforeAfter,
    uploadScope: MediaUploadScope,
    positionId: String?,
    firebaseIdToken: String,
    isBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    projectId: Long,
    assignment: AppointmentAssignment,
    onPhotosUpdated: (WohnungPhotos) -> Unit,
) {
    // The chooser runs as its own Swing event, outside the Compose dispatcher.
    val picked = withContext(Dispatchers.Main) { pickPhotoFilesForUpload() }
    // An empty selection returns before busy, error or status change.
    if (picked.isEmpty()) return
    isBusy.value = true
    errorMessage.value = null
    statusMessage.value = translate(language, "mediaUpload.uploading")
    // One Result covers all picked paths. A null positionId is passed through unchanged.
    uploadLocalPhotoFiles(
        paths = picked,
        appointmentId = uploadAppointmentId,
        teamUid = team.id,
        beforeAfter = beforeAfter,
        scope = uploadScope,
        positionId = positionId,
        idToken = firebaseIdToken,
    ).onSuccess {
        refreshPhotos(
            projectId = projectId,
            team = team,
            assignment = assignment,
            firebaseIdToken = firebaseIdToken,
            uploadAppointmentId = uploadAppointmentId,
            onPhotosUpdated = onPhotosUpdated,
        )
        statusMessage.value = translate(language, "mediaUpload.uploadSuccess")
    }.onFailure { e ->
        errorMessage.value = translate(language, "mediaUpload.uploadFailed", e.message ?: "")
        statusMessage.value = null
    }
    // Reached after either branch, so busy is always reset once the upload call has returned.
    isBusy.value = false
}
