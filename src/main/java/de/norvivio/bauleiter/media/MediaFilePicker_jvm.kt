/*
 * Opens Swing dialogs to choose photos or a single PDF and returns their absolute paths. It also
 * reads a file's bytes, giving null on any failure. A cancelled or closed dialog yields an empty
 * list or null.
 */
package de.norvivio.bauleiter.media

import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

internal fun pickPhotoFilesForUpload(): List<String> {
    val chooser = JFileChooser().apply {
        dialogTitle = "Select photos to upload"
        isMultiSelectionEnabled = true
        // The extension filter only narrows the listing. The chooser's all-files option stays
        // available, so other file types can still be returned.
        fileFilter = FileNameExtensionFilter(
            "Images (jpg, png, webp, heic)",
            "jpg", "jpeg", "png", "webp", "heic",
        )
    }
    // A null parent shows the dialog unowned, centred on the screen.
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return emptyList()
    return chooser.selectedFiles.map { it.absolutePath }
}

internal fun pickPdfFileForUpload(): String? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Select PDF to upload"
        fileFilter = FileNameExtensionFilter("PDF files", "pdf")
    }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
    return chooser.selectedFile?.absolutePath
}

internal fun readLocalFileBytes(path: String): ByteArray? = runCatching {
    File(path).readBytes()
}.getOrNull()
