package de.norvivio.bauleiter.export

/**
 * Ein Export-Eintrag: optional aus [downloadUrl] laden oder direkt [textContent] verwenden.
 */
data class ExportFileEntry(
    val zipPath: String,
    val downloadUrl: String? = null,
    val textContent: String? = null,
)
