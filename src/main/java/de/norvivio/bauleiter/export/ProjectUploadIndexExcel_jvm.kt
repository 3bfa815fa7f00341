/*
 * Builds an Excel index of a project export and supporting text for the unpacked ZIP.
 * writeProjectIndexExcel writes a header row, one row per ExportIndexRow, optional JPEG thumbnails
 * from pre-downloaded image bytes, and a file hyperlink to the row's first PDF, then returns the
 * workbook bytes. PDF link targets are resolved against extractBaseDir, which
 * expectedExtractFolder derives from the ZIP's location and which exportReadmeText tells the user
 * not to move.
 */
package de.norvivio.bauleiter.export

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.apache.poi.common.usermodel.HyperlinkType
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CreationHelper
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.ss.util.WorkbookUtil
import org.apache.poi.xssf.usermodel.XSSFClientAnchor
import org.apache.poi.xssf.usermodel.XSSFDrawing
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Column order here must match the order of values written per row; the thumbnail and PDF columns
 * are found by looking up these exact strings.
 */
private val INDEX_HEADERS = listOf(
    "Straße", "Hausnummer", "Mietobjekt", "Lage",
    "Nachname", "Vorname", "Telefon",
    "Zimmer", "Fenster-Beschreibung",
    "Termin", "Team",
    "Before", "After",
    "Vorschau Before", "Vorschau After",
    "PDF",
)

private const val THUMB_MAX_PX = 200
/**
 * Row height is fixed for every data row so a thumbnail of up to 200 px fits inside its cell.
 */
private const val THUMB_ROW_HEIGHT_POINTS = 120f

private fun createThumbnailJpeg(imageBytes: ByteArray, maxPx: Int = THUMB_MAX_PX): ByteArray? {
    val original = ImageIO.read(ByteArrayInputStream(imageBytes)) ?: return null
    // Scales down only, never up. For example, 800x400 gives min(0.25, 0.5, 1.0) = 0.25, so the
    // result is 200x100, while a 150x100 image stays at scale 1.0.
    val scale = minOf(
        maxPx.toDouble() / original.width,
        maxPx.toDouble() / original.height,
        1.0,
    )
    // For very thin images, 1000x2 scales to a height of 0.4, which truncates to 0 and is raised
    // to 1 so BufferedImage gets a valid size.
    val newW = (original.width * scale).toInt().coerceAtLeast(1)
    val newH = (original.height * scale).toInt().coerceAtLeast(1)
    val scaled = BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB)
    val graphics = scaled.createGraphics()
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    // The target has no alpha channel, so transparent areas are painted over white rather than
    // left undefined.
    graphics.color = Color.WHITE
    graphics.fillRect(0, 0, newW, newH)
    graphics.drawImage(original, 0, 0, newW, newH, null)
    graphics.dispose()
    return ByteArrayOutputStream().use { out ->
        ImageIO.write(scaled, "jpg", out)
        out.toByteArray()
    }
}

private fun embedThumbnail(
    workbook: XSSFWorkbook,
    drawing: XSSFDrawing,
    rowIndex: Int,
    colIndex: Int,
    imageBytes: ByteArray,
) {
    // Images that ImageIO cannot decode are skipped and leave the cell empty.
    val thumbBytes = createThumbnailJpeg(imageBytes) ?: return
    val pictureIdx = workbook.addPicture(thumbBytes, Workbook.PICTURE_TYPE_JPEG)
    // The anchor spans exactly one cell, from (col, row) to (col+1, row+1).
    val anchor = XSSFClientAnchor(0, 0, 0, 0, colIndex, rowIndex, colIndex + 1, rowIndex + 1)
    drawing.createPicture(anchor, pictureIdx)
}

/** Beschriftung der PDF-Zelle: Dateinamen aller PDFs, kommagetrennt. */
private fun pdfHyperlinkLabel(paths: List<String>): String =
    paths.joinToString(", ") { it.substringAfterLast('/') }

private fun setPdfCellLink(
    cell: Cell,
    helper: CreationHelper,
    relativePath: String,
    label: String,
    extractBaseDir: File,
) {
    // A blank label falls back to the file name from the path.
    val linkLabel = label.ifBlank { relativePath.substringAfterLast('/') }
    // Backslashes are turned into slashes so Windows-style relative paths resolve under
    // extractBaseDir.
    val targetFile = File(extractBaseDir, relativePath.replace('\\', '/'))
    cell.setCellValue(linkLabel)
    try {
        val link = helper.createHyperlink(HyperlinkType.URL)
        link.address = targetFile.toURI().toString()
        cell.hyperlink = link
    } catch (_: Throwable) {
        cell.setCellValue(relativePath)
    }
}

fun writeProjectIndexExcel(
    projectSheetName: String,
    indexRows: List<ExportIndexRow>,
    downloadedBytes: Map<String, ByteArray>,
    extractBaseDir: File,
): ByteArray {
    XSSFWorkbook().use { workbook ->
        val safeSheetName = WorkbookUtil.createSafeSheetName(projectSheetName.ifBlank { "Index" })
        val sheet = workbook.createSheet(safeSheetName)
        val headerRow = sheet.createRow(0)
        INDEX_HEADERS.forEachIndexed { col, text ->
            headerRow.createCell(col).setCellValue(text)
        }
        // Rows 0 to indexRows.size cover the header plus every data row.
        if (indexRows.isNotEmpty()) {
            sheet.setAutoFilter(CellRangeAddress(0, indexRows.size, 0, INDEX_HEADERS.lastIndex))
        }

        val drawing = sheet.createDrawingPatriarch()
        val helper = workbook.creationHelper
        val colBeforeThumb = INDEX_HEADERS.indexOf("Vorschau Before")
        val colAfterThumb = INDEX_HEADERS.indexOf("Vorschau After")
        val colPdf = INDEX_HEADERS.indexOf("PDF")
        // Width is in 1/256 of a character, so this is 22 characters.
        sheet.setColumnWidth(colBeforeThumb, 22 * 256)
        sheet.setColumnWidth(colAfterThumb, 22 * 256)

        indexRows.forEachIndexed { index, rowData ->
            val rowIndex = index + 1
            val row = sheet.createRow(rowIndex)
            row.heightInPoints = THUMB_ROW_HEIGHT_POINTS
            // These 13 values fill columns 0 to 12, with Before and After written as counts.
            listOf(
                rowData.strasse, rowData.hausnummer, rowData.mietobjekt, rowData.lage,
                rowData.nachname, rowData.vorname, rowData.telefon,
                rowData.zimmer, rowData.fensterBeschreibung,
                rowData.termin, rowData.team,
                rowData.beforeCount.toString(), rowData.afterCount.toString(),
            ).forEachIndexed { col, value ->
                row.createCell(col).setCellValue(value)
            }
            // A thumbnail is embedded only when the URL is set and its bytes were downloaded.
            rowData.beforeThumbnailUrl?.let { url ->
                downloadedBytes[url]?.let { bytes ->
                    embedThumbnail(workbook, drawing, rowIndex, colBeforeThumb, bytes)
                }
            }
            rowData.afterThumbnailUrl?.let { url ->
                downloadedBytes[url]?.let { bytes ->
                    embedThumbnail(workbook, drawing, rowIndex, colAfterThumb, bytes)
                }
            }
            // The link targets only the first PDF, while the label lists the names of all of them.
            if (rowData.pdfPaths.isNotEmpty()) {
                setPdfCellLink(
                    cell = row.createCell(colPdf),
                    helper = helper,
                    relativePath = rowData.pdfPaths.first(),
                    label = pdfHyperlinkLabel(rowData.pdfPaths),
                    extractBaseDir = extractBaseDir,
                )
            }
        }
        for (col in INDEX_HEADERS.indices) {
            // Thumbnail columns keep their fixed width, and autosize failures fall back to 40
            // characters.
            if (col == colBeforeThumb || col == colAfterThumb) continue
            try {
                sheet.autoSizeColumn(col)
            } catch (_: Exception) {
                sheet.setColumnWidth(col, 256 * 40)
            }
        }

        return ByteArrayOutputStream().use { out ->
            workbook.write(out)
            out.toByteArray()
        }
    }
}

/**
 * "export.zip" maps to a sibling folder "export". Only ".zip" and ".ZIP" are stripped, so "x.Zip"
 * keeps its suffix.
 */
fun expectedExtractFolder(zipFile: File): File {
    val name = zipFile.name
    val baseName = name.removeSuffix(".zip").removeSuffix(".ZIP")
    return File(zipFile.parentFile, baseName)
}

/**
 * Embeds the absolute extract path so the user can check where the PDF links expect their files.
 */
fun exportReadmeText(extractFolder: File): String = """
    Bauleiter Export
    ================

    1. ZIP entpacken (Doppelklick) — es entsteht der Ordner:
       ${extractFolder.absolutePath}

    2. index.xlsx in diesem Ordner öffnen.

    3. PDF-Links funktionieren, wenn die Dateien in diesem Ordner liegen
       (nicht verschieben nach dem Entpacken).

""".trimIndent()
