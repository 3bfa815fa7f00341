/*
 * Uploads a saved Abnahme PDF to Firebase and reports progress and outcome through Compose states
 * that the caller owns. With no saved path it returns silently, and with no token it only sets a
 * translated error. Otherwise it raises the uploading flag, awaits the upload result, stores a
 * translated success or failure text, and then lowers the flag.
 */
package de.norvivio.bauleiter.ui.abnahme

import androidx.compose.runtime.MutableState

import de.norvivio.bauleiter.excel.Wohnung
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.media.uploadAbnahmePdfToFirebase
import de.norvivio.bauleiter.pdf.AbnahmeVariant

internal suspend fun uploadAbnahmePdf(savedPath: String?, currentAppointmentId: String, selectedTeam: Team, abnahmeVariant: AbnahmeVariant?, wohnung: Wohnung, firebaseToken: String?, isUploadingAbnahmePdf: MutableState<Boolean>, uploadPdfError: MutableState<String?>, uploadPdfMessage: MutableState<String?>, language: AppLanguage) {
    val localPdfPath = savedPath ?: return
    if (firebaseToken == null) {
        uploadPdfError.value = translate(language, "errorCouldNotGetAuthToken")
        return
    }
    isUploadingAbnahmePdf.value = true
    // Both texts are cleared first so that an earlier result does not stay visible while the new
    // upload runs.
    uploadPdfError.value = null
    uploadPdfMessage.value = null
    uploadAbnahmePdfToFirebase(
        localPdfPath,
        currentAppointmentId,
        selectedTeam.id,
        abnahmeVariant!!,
        wohnung.id,
        firebaseToken
    ).onSuccess {
        uploadPdfMessage.value = translate(language, "mediaUpload.uploadPdfSuccess")
    }.onFailure { cause ->
        uploadPdfError.value = translate(language, "mediaUpload.uploadPdfFailed", cause.message ?: "")
    }

    isUploadingAbnahmePdf.value = false
}
