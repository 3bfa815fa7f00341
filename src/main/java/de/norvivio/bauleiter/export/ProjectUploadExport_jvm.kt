/*
 * Lets the user choose a ZIP destination, then downloads each distinct storage URL referenced by
 * the export entries and index thumbnails and writes them into one archive with a README and an
 * optional index workbook. exportProjectUploadsZip is the interactive entry point. It rejects an
 * empty entry list, asks for a path through pickZipDestination and then passes that path to
 * writeProjectUploadsZip, which does all network and file work on the IO dispatcher. Downloaded
 * bytes are kept in one map keyed by URL, which both the workbook writer and the entry loop read,
 * so each URL is fetched once.
 */
package de.norvivio.bauleiter.export

import de.norvivio.bauleiter.ui.downloadStorageBytes
import java.awt.KeyboardFocusManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the Swing save dialog on Dispatchers.Main and returns null when the user cancels or no
 * file is selected.
 */
private suspend fun pickZipDestination(projectSheetName: String): File? =
    withContext(Dispatchers.Main) {
        val defaultName = "${sanitizePathSegment(projectSheetName)}.zip"
        val downloads = File(System.getProperty("user.home"), "Downloads")
        val chooser =
            JFileChooser().apply {
                dialogTitle = "Save Excel + ZIP"
                selectedFile = File(defaultName)
                fileFilter = FileNameExtensionFilter("ZIP archive (.zip)", "zip")
                isAcceptAllFileFilterUsed = false
                if (downloads.isDirectory) {
                    currentDirectory = downloads
                }
            }
        // Uses the currently focused window as the dialog's parent. When no window has focus this
        // is null, which showSaveDialog accepts.
        val parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return@withContext null
        var file = chooser.selectedFile ?: return@withContext null
        // Appends the extension only when it is missing: "plan" becomes "plan.zip", while
        // "Plan.ZIP" is kept as typed.
        if (!file.name.endsWith(".zip", ignoreCase = true)) {
            file = File(file.parentFile, "${file.name}.zip")
        }
        // Creates missing parent folders. A bare file name has no parent, so this step is skipped
        // for it.
        file.parentFile?.mkdirs()
        file
    }

suspend fun exportProjectUploadsZip(
    projectSheetName: String,
    entries: List<ExportFileEntry>,
    indexRows: List<ExportIndexRow>,
    firebaseIdToken: String,
    onProgress: (Int, Int, String) -> Unit,
): Result<String> {
    // Fails before any dialog appears, so an empty export never prompts the user.
    if (entries.isEmpty()) {
        return Result.failure(IllegalArgumentException("Nothing to export"))
    }

    val zipFile =
        pickZipDestination(projectSheetName)
            ?: return Result.failure(IllegalStateException("Save cancelled"))
    return writeProjectUploadsZip(zipFile, projectSheetName, entries, indexRows, firebaseIdToken, onProgress)
}

/** Downloads the entries' files and writes them with index.xlsx and README.txt into [zipFile]. */
suspend fun writeProjectUploadsZip(
    zipFile: File,
    projectSheetName: String,
    entries: List<ExportFileEntry>,
    indexRows: List<ExportIndexRow>,
    firebaseIdToken: String,
    onProgress: (Int, Int, String) -> Unit,
): Result<String> {
    return withContext(Dispatchers.IO) {
        runCatching {
            val extractFolder = expectedExtractFolder(zipFile)
            val downloadUrls =
                entries
                    .mapNotNull { it.downloadUrl }
                    .distinct()
            val thumbnailUrls =
                indexRows
                    .flatMap { listOfNotNull(it.beforeThumbnailUrl, it.afterThumbnailUrl) }
                    .distinct()
            // Deduplicating the merged list means a URL used both as an entry file and as a
            // thumbnail is downloaded only once.
            val allUrls = (downloadUrls + thumbnailUrls).distinct()
            val storageBytesByUrl = mutableMapOf<String, ByteArray>()
            // Progress total counts one extra step for the index workbook.
            allUrls.forEachIndexed { index, url ->
                onProgress(index + 1, allUrls.size + 1, url.substringAfterLast('/'))
                // Any download exception ends runCatching before the output stream is opened, so
                // the chosen file is left untouched.
                storageBytesByUrl[url] = downloadStorageBytes(url, firebaseIdToken)
            }

            onProgress(allUrls.size + 1, allUrls.size + 1, "index.xlsx")
            val indexBytes =
                if (indexRows.isNotEmpty()) {
                    writeProjectIndexExcel(
                        projectSheetName,
                        indexRows,
                        storageBytesByUrl,
                        extractFolder,
                    )
                } else {
                    null
                }
            val readmeBytes = exportReadmeText(extractFolder).toByteArray(Charsets.UTF_8)

            zipFile.outputStream().use { output ->
                ZipOutputStream(output.buffered()).use { zipOut ->
                    zipOut.putNextEntry(ZipEntry("README.txt"))
                    zipOut.write(readmeBytes)
                    zipOut.closeEntry()

                    if (indexBytes != null) {
                        zipOut.putNextEntry(ZipEntry("index.xlsx"))
                        zipOut.write(indexBytes)
                        zipOut.closeEntry()
                    }

                    val usedZipPaths = mutableSetOf<String>()
                    entries.forEach { entry ->
                        val bytes =
                            when {
                                // textContent takes precedence over downloadUrl. An entry with
                                // neither, or with a URL that has no downloaded bytes, fails the
                                // whole export.
                                entry.textContent != null ->
                                    entry.textContent.toByteArray(Charsets.UTF_8)
                                entry.downloadUrl != null ->
                                    storageBytesByUrl[entry.downloadUrl]
                                        ?: error("Empty export entry: ${entry.zipPath}")
                                else -> error("Empty export entry: ${entry.zipPath}")
                            }
                        // ZipOutputStream rejects duplicate entry names, so each path goes through
                        // uniqueZipPath together with the set of names already written.
                        val zipPath = uniqueZipPath(usedZipPaths, entry.zipPath)
                        zipOut.putNextEntry(ZipEntry(zipPath))
                        zipOut.write(bytes)
                        zipOut.closeEntry()
                    }
                }
            }
            // On success, the Result holds the archive's absolute path.
            zipFile.absolutePath
        }
    }
}
