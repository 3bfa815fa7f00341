package de.norvivio.bauleiter.pdf

import de.norvivio.bauleiter.excel.Position
import de.norvivio.bauleiter.firestore.WohnungPhotos
import de.norvivio.bauleiter.ui.downloadStorageBytes
import kotlin.io.encoding.Base64

/** Resize to this max dimension (longest side) before embedding. */
private const val PDF_IMAGE_MAX_DIMENSION = 800
private const val PDF_IMAGE_JPEG_QUALITY = 0.85f

/**
 * Converts image bytes to a base64 data URI for use in HTML <img src="...">.
 * Resizes to at most PDF_IMAGE_MAX_DIMENSION (long side) and JPEG-encodes for smaller PDFs.
 */
fun imageBytesToBase64DataUri(bytes: ByteArray): String? =
    runCatching {
        // If resizing returns null, the original bytes are embedded unchanged under the same JPEG
        // data URI prefix.
        val resized =
            resizeImageForPdf(
                bytes,
                maxDimension = PDF_IMAGE_MAX_DIMENSION,
                jpegQuality = PDF_IMAGE_JPEG_QUALITY,
            ) ?: bytes
        val base64Str = Base64.Default.encode(resized)
        "data:image/jpeg;base64,$base64Str"
    }.getOrNull()

/**
 * Downloads each position's photos from Storage and converts to base64 data URIs.
 * Uses authenticated download.
 * Resizes to 800px and JPEG quality ~0.85 to keep PDF size small.
 */
suspend fun resolvePhotoUrisForPositions(
    photos: WohnungPhotos?,
    positionen: List<Position>,
    firebaseIdToken: String?,
): Pair<Map<Long, List<String>>, Map<Long, List<String>>> {
    // Without photos or a non-blank token, nothing is downloaded and both maps are empty.
    if (photos == null || firebaseIdToken.isNullOrBlank()) {
        return emptyMap<Long, List<String>>() to emptyMap()
    }
    val imagesBefore = mutableMapOf<Long, List<String>>()
    val imagesAfter = mutableMapOf<Long, List<String>>()
    for (pos in positionen) {
        // Positions with no photo entry get no key. Positions with an entry always get a key,
        // possibly with an empty list.
        val photoPos = AbnahmePdfBuilder.fensterPhotosForPosition(photos, pos.id) ?: continue
        // A failed download or conversion drops only that photo. The remaining ones keep their URL
        // order.
        val before =
            photoPos.urlsBefore.mapNotNull { url ->
                runCatching { downloadStorageBytes(url, firebaseIdToken) }.getOrNull()
                    ?.let { imageBytesToBase64DataUri(it) }
            }
        val after =
            photoPos.urlsAfter.mapNotNull { url ->
                runCatching { downloadStorageBytes(url, firebaseIdToken) }.getOrNull()
                    ?.let { imageBytesToBase64DataUri(it) }
            }
        imagesBefore[pos.id] = before
        imagesAfter[pos.id] = after
    }
    // First holds the before photos and second the after photos, both keyed by position id.
    return imagesBefore to imagesAfter
}
