/*
 * Deletes one uploaded appointment media item and reports the outcome. The storage file name is
 * derived from the proxy URL, and both are passed along with the scope, position and before/after
 * selectors. The returned Result either triggers the caller's callback or fills the shared error
 * state.
 */
package de.norvivio.bauleiter.ui.media

import androidx.compose.runtime.MutableState

import de.norvivio.bauleiter.firestore.MediaKind
import de.norvivio.bauleiter.firestore.deleteUploadedAppointmentMedia
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.media.MediaUploadScope
import de.norvivio.bauleiter.media.PhotoBeforeAfter
import de.norvivio.bauleiter.media.storageFileNameFromProxyUrl

suspend fun deleteAppointmentMediaWithFeedback(
    appointmentId: String,
    kind: MediaKind,
    firebaseIdToken: String,
    scope: MediaUploadScope?,
    positionId: String?,
    beforeAfter: PhotoBeforeAfter?,
    proxyUrl: String,
    onDeleted: () -> Unit,
    language: AppLanguage,
    errorMessage: MutableState<String?>,
) {
    val storageFileName = storageFileNameFromProxyUrl(proxyUrl)
    deleteUploadedAppointmentMedia(
        appointmentId = appointmentId,
        kind = kind,
        idToken = firebaseIdToken,
        scope = scope,
        positionId = positionId,
        beforeAfter = beforeAfter,
        storageFileName = storageFileName,
        proxyUrl = proxyUrl,
    ).onSuccess {
        // Runs only on success. On failure it is skipped, and the error text carries the exception
        // message, or an empty string if it has none.
        onDeleted()
    }.onFailure { e ->
        errorMessage.value = translate(language, "mediaUpload.deleteFailed", e.message ?: "")
    }
}
