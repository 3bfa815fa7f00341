/*
 * Builds "bau_"-prefixed storage names for photos, uploaded PDFs and acceptance PDFs, and pulls a
 * stored name back out of a proxy URL. Timestamps default to the current time in milliseconds, so
 * callers can pass a fixed value to get repeatable names. An uploaded PDF's name is sanitized
 * first and then checked against existing names. On a clash the timestamp is appended once, and
 * the new name is not checked again.
 */
package de.norvivio.bauleiter.media

import de.norvivio.bauleiter.pdf.AbnahmeVariant

private const val BAU_PREFIX = "bau_"

/**
 * Foto: bau_f[positionId]_[before|after]_[timestamp].jpg
 * Ohne positionId: bau_[before|after]_[timestamp].jpg
 */
fun bauPhotoFileName(
    positionId: String?,
    beforeAfter: PhotoBeforeAfter,
    timestampMs: Long = System.currentTimeMillis(),
): String {
    val side = when (beforeAfter) {
        PhotoBeforeAfter.Before -> "before"
        PhotoBeforeAfter.After -> "after"
    }
    // A null, empty or whitespace-only positionId drops the "f" segment entirely.
    return if (positionId.isNullOrBlank()) {
        "${BAU_PREFIX}${side}_$timestampMs.jpg"
    } else {
        "${BAU_PREFIX}f${positionId}_${side}_$timestampMs.jpg"
    }
}

/**
 * PDF-Upload: bau_[upload_name].pdf
 * Bei Namenskonflikt: bau_[upload_name]_[timestamp].pdf
 */
fun bauPdfFileNameFromOriginal(
    originalFileName: String,
    existingStorageNames: Set<String>,
    timestampMs: Long = System.currentTimeMillis(),
): String {
    val base = sanitizePdfBaseName(originalFileName)
    val candidate = "$BAU_PREFIX$base.pdf"
    // For example, "Plan.pdf" gives "bau_Plan.pdf". If that name already exists, it becomes
    // "bau_Plan_123.pdf" with timestampMs 123.
    if (candidate !in existingStorageNames) return candidate
    val stem = base.removeSuffix(".pdf").removeSuffix(".PDF")
    return "$BAU_PREFIX${stem}_$timestampMs.pdf"
}

/**
 * Abnahme-PDF: bau_abnahme_[wohnung_id]_[timestamp].pdf
 * Trockenbau: bau_abnahme_trockenbau_[wohnung_id]_[timestamp].pdf
 */
fun bauAbnahmePdfFileName(
    variant: AbnahmeVariant,
    wohnungId: Long,
    timestampMs: Long = System.currentTimeMillis(),
): String = when (variant) {
    AbnahmeVariant.Fenstermontage ->
        "${BAU_PREFIX}abnahme_${wohnungId}_${timestampMs}.pdf"
    AbnahmeVariant.Trockenbau ->
        "${BAU_PREFIX}abnahme_trockenbau_${wohnungId}_${timestampMs}.pdf"
}

fun storageFileNameFromProxyUrl(url: String): String? {
    // Takes the text after the first "path=" up to the next "&", without URL decoding. For
    // example, "x?path=a/b/c.pdf&v=1" gives "c.pdf". The result is null when "path=" is absent,
    // the value is blank, or it ends in '/'.
    val path = url.substringAfter("path=", "").substringBefore("&")
    if (path.isBlank()) return null
    return path.substringAfterLast('/').takeIf { it.isNotBlank() }
}

private fun sanitizePdfBaseName(originalFileName: String): String {
    // Both slash kinds are stripped, so full paths from either path style reduce to the file name.
    val name = originalFileName.substringAfterLast('/').substringAfterLast('\\').trim()
    val withoutExt = name.removeSuffix(".pdf").removeSuffix(".PDF")
    // Each run of characters other than ASCII letters, digits, underscore and hyphen becomes one
    // underscore. The edges are then trimmed and the result capped at 80 characters. For example,
    // "Mein Plan (v2)" becomes "Mein_Plan_v2".
    val sanitized = withoutExt
        .replace(Regex("[^\\w\\-]+"), "_")
        .trim('_')
        .take(80)
    return sanitized.ifBlank { "upload" }
}
