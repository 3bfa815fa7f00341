/*
 * Reads local files and sends each to uploadAppointmentMedia with a content type and MediaKind,
 * returning every outcome as a Result. uploadLocalPhotoFiles handles photo batches: it resizes
 * each image, builds its storage name and reports progress. uploadLocalPdfFile sends one PDF as
 * is. uploadAbnahmePdfToFirebase first gets the name from bauAbnahmePdfFileName.
 * existingPdfStorageNames maps the PDF URLs in WohnungPhotos back to storage names and drops URLs
 * for which storageFileNameFromProxyUrl gives null.
 */
package de.norvivio.bauleiter.media

import de.norvivio.bauleiter.firestore.MediaKind
import de.norvivio.bauleiter.firestore.UploadMediaResult
import de.norvivio.bauleiter.firestore.WohnungPhotos
import de.norvivio.bauleiter.firestore.uploadAppointmentMedia
import de.norvivio.bauleiter.pdf.AbnahmeVariant

/** Upload local photo files as JPEG images, stopping at the first failure. */
suspend fun uploadLocalPhotoFiles(
    paths: List<String>,
    appointmentId: String,
    teamUid: String,
    beforeAfter: PhotoBeforeAfter,
    scope: MediaUploadScope,
    positionId: String?,
    idToken: String,
    onProgress: (index: Int, total: Int, fileName: String) -> Unit = { _, _, _ -> },
): Result<List<UploadMediaResult>> {
    // An empty list succeeds at once, with no results and no progress callbacks.
    if (paths.isEmpty()) return Result.success(emptyList())
    val uploaded = mutableListOf<UploadMediaResult>()
    paths.forEachIndexed { index, path ->
        val sourceBytes = readLocalUploadBytes(path)
            ?: return Result.failure(IllegalStateException("Could not read: $path"))
        // If resizing returns null, the original bytes are uploaded unchanged.
        val bytes = resizeImageForUpload(sourceBytes) ?: sourceBytes
        // Adding the index keeps names apart within one batch, so three files started in the same
        // millisecond t get t, t+1 and t+2. Only the Fenster scope puts positionId into the name.
        val storageFileName = bauPhotoFileName(
            positionId = if (scope == MediaUploadScope.Fenster) positionId else null,
            beforeAfter = beforeAfter,
            timestampMs = System.currentTimeMillis() + index,
        )
        // Progress is reported before and after each upload, so three files give (0,3), (1,3),
        // (1,3), (2,3), (2,3), (3,3).
        onProgress(index, paths.size, storageFileName)
        // A failure returns from the whole function at once. Files uploaded before it are not
        // removed here, and their results are dropped.
        val result = uploadAppointmentMedia(
            appointmentId = appointmentId,
            teamUid = teamUid,
            storageFileName = storageFileName,
            bytes = bytes,
            contentType = "image/jpeg",
            kind = MediaKind.Photo,
            scope = scope,
            positionId = positionId,
            beforeAfter = beforeAfter,
            idToken = idToken,
        ).getOrElse { return Result.failure(it) }
        uploaded.add(result)
        onProgress(index + 1, paths.size, storageFileName)
    }
    return Result.success(uploaded)
}

/** Upload one local PDF file. */
suspend fun uploadLocalPdfFile(
    path: String,
    appointmentId: String,
    teamUid: String,
    storageFileName: String,
    idToken: String,
): Result<UploadMediaResult> {
    val bytes = readLocalUploadBytes(path)
        ?: return Result.failure(IllegalStateException("Could not read: $path"))
    return uploadAppointmentMedia(
        appointmentId = appointmentId,
        teamUid = teamUid,
        storageFileName = storageFileName,
        bytes = bytes,
        contentType = "application/pdf",
        kind = MediaKind.Pdf,
        idToken = idToken,
    )
}

/** Upload a local Abnahme PDF under its generated storage file name. */
suspend fun uploadAbnahmePdfToFirebase(
    localPdfPath: String,
    appointmentId: String,
    teamUid: String,
    variant: AbnahmeVariant,
    wohnungId: Long,
    idToken: String,
): Result<UploadMediaResult> {
    val storageFileName = bauAbnahmePdfFileName(variant, wohnungId)
    return uploadLocalPdfFile(
        path = localPdfPath,
        appointmentId = appointmentId,
        teamUid = teamUid,
        storageFileName = storageFileName,
        idToken = idToken,
    )
}

/** Storage file names of the PDFs already listed in [photos]. */
fun existingPdfStorageNames(photos: WohnungPhotos): Set<String> =
    photos.urlsPdfs.mapNotNull { storageFileNameFromProxyUrl(it) }.toSet()
