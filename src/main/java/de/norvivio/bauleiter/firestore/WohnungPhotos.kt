package de.norvivio.bauleiter.firestore

/**
 * Photo URLs for a single wohnung.
 *
 * - `urlsBefore` / `urlsAfter`: photos of the whole wohnung before and after the work.
 * - `urlsPdfs`:   PDF scan URLs.
 * - `fensterPhotos`: per-fenster photo sets.
 */
data class WohnungPhotos(
    val urlsBefore: List<String>,
    val urlsAfter: List<String>,
    val urlsPdfs: List<String> = emptyList(),
    val fensterPhotos: Map<String, FensterPhotos> = emptyMap()
) {
    /**
     * True if any whole-wohnung list or any fenster set has photos; an empty fenster map adds
     * nothing.
     */
    val hasAny get() = urlsBefore.isNotEmpty() || urlsAfter.isNotEmpty() ||
        urlsPdfs.isNotEmpty() ||
        fensterPhotos.values.any { it.hasAny }
}
