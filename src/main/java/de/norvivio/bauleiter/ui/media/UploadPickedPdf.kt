/*
 * Lets the user pick one PDF and uploads it to an appointment under a name chosen to differ from
 * the PDF storage names already present. On success it reloads the appointment's media and hands
 * the result to the caller. Busy, error and status are Compose states shared with the UI. Busy
 * covers the upload and the refresh, while status moves from uploading to success or is cleared on
 * failure.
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
import de.norvivio.bauleiter.media.bauPdfFileNameFromOriginal
import de.norvivio.bauleiter.media.existingPdfStorageNames
import de.norvivio.bauleiter.media.pickPdfFileForUpload
import de.norvivio.bauleiter.media.uploadLocalPdfFile

suspend fun uploadPickedPdfWithFeedback(
    language: AppLanguage,
    photos: WohnungPhotos?,
    uploadAppointmentId: String,
    team: Team,
    firebaseIdToken: String,
    isBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    projectId: Long,
    assignment: AppointmentAssignment,
    onPhotosUpdated: (WohnungPhotos) -> Unit,
) {
    // A null pick returns before any state is touched, so cancelling leaves busy, error and status
    // as they were.
    // The chooser runs as its own Swing event, outside the Compose dispatcher.
    val picked = withContext(Dispatchers.Main) { pickPdfFileForUpload() } ?: return
    isBusy.value = true
    // Clears any earlier failure text so it is not shown beside the new attempt.
    errorMessage.value = null
    statusMessage.value = translate(language, "mediaUpload.uploading")
    // File name without directory, for both '/' and '\' separators
    val proposedName = bauPdfFileNameFromOriginal(
        picked.substringAfterLast('/').substringAfterLast('\\'),
        photos?.let(::existingPdfStorageNames).orEmpty(),
    )
    // When photos is null, the existing-name list is empty, so the proposed name is built from the
    // original file name alone.
    uploadLocalPdfFile(
        path = picked,
        appointmentId = uploadAppointmentId,
        teamUid = team.id,
        storageFileName = proposedName,
        idToken = firebaseIdToken,
    ).onSuccess {
        // The refresh runs inside the success block, so the success status is set only after it
        // returns.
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
    // Reached after either branch, so the busy flag is reset whether the upload succeeded or
    // failed.
    isBusy.value = false
}
