package de.norvivio.bauleiter.excel

import de.norvivio.bauleiter.i18n.LanguagePreferences
import de.norvivio.bauleiter.i18n.translate
import java.io.File
import java.security.MessageDigest
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * The header row of a Bauleiter sheet: the Wohnung columns, then the Position (window) columns,
 * in the order the database keeps them. Each row below is one window.
 */
val BAULEITER_EXCEL_HEADERS = listOf(
    "Nach Wohnung", "Nummer / Geschoss", "Wohnung Mieter", "Anrede", "Vorname", "Nachname", "Typ Telefon",
    "Pos.", "Stück", "Raum", "Beschreibung", "Anschlag", "Typ", "Innen B", "Innen H",
    "Verbr. links", "Verbr. oben", "Verbr. rechts", "Kopplung", "Teilhaber",
)

/** On success, message is the written path; otherwise the reason. */
data class ExcelExportResult(val success: Boolean, val message: String)

/** Asks for an .xlsx file and reads it; null when cancelled or the file cannot be read. */
fun readBauleiterExcel(): ExcelReadResult? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Import Excel"
        fileFilter = FileNameExtensionFilter("Excel (xlsx, xls)", "xlsx", "xls")
    }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
    return runCatching { readBauleiterExcelFile(chooser.selectedFile) }.getOrNull()
}

/** Asks where to save, then writes the sheet. */
fun exportBauleiterExcel(sheetName: String, headers: List<String>, rows: List<List<Any?>>): ExcelExportResult {
    val chooser = JFileChooser().apply {
        dialogTitle = "Export Excel"
        selectedFile = File("$sheetName.xlsx")
    }
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
        return ExcelExportResult(false, translate(LanguagePreferences.load(), "importData.exportCancelled"))
    }
    val file = chooser.selectedFile.let {
        if (it.name.endsWith(".xlsx", ignoreCase = true)) it else File(it.path + ".xlsx")
    }
    return writeBauleiterExcelFile(file, sheetName, headers, rows)
}

fun writeBauleiterExcelFile(
    file: File,
    sheetName: String,
    headers: List<String>,
    rows: List<List<Any?>>,
): ExcelExportResult =
    runCatching {
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet(sheetName)
            (listOf(headers) + rows).forEachIndexed { r, values ->
                val row = sheet.createRow(r)
                values.forEachIndexed { c, v ->
                    when (v) {
                        null -> Unit
                        is Number -> row.createCell(c).setCellValue(v.toDouble())
                        else -> row.createCell(c).setCellValue(v.toString())
                    }
                }
            }
            file.outputStream().use { wb.write(it) }
        }
        ExcelExportResult(true, file.absolutePath)
    }.getOrElse { ExcelExportResult(false, it.message ?: it.toString()) }

/**
 * Reads the first sheet as one project named after the sheet. A row whose Wohnung columns are
 * blank belongs to the Wohnung above it. Ids are derived from the sheet name and the row number, so
 * they stay the same when the same sheet is imported again.
 */
fun readBauleiterExcelFile(file: File): ExcelReadResult {
    WorkbookFactory.create(file, null, true).use { wb ->
        val sheet = wb.getSheetAt(0)
        val formatter = DataFormatter()
        val header = sheet.getRow(sheet.firstRowNum)
        val column = BAULEITER_EXCEL_HEADERS.associateWith { name ->
            (0 until header.lastCellNum).firstOrNull {
                formatter.formatCellValue(header.getCell(it)).trim().equals(name, ignoreCase = true)
            }
        }
        require(column.values.any { it != null }) { "${sheet.sheetName} has no Bauleiter header row" }
        val projectId = stableId(sheet.sheetName)
        // Row ids: 32 bits of the project's hash, then the row number, so they keep the sheet's order.
        fun rowId(r: Int) = (projectId and 0xFFFFFFFFL shl 16) + r
        val wohnungen = linkedMapOf<String, Wohnung>()
        val positionen = mutableListOf<Position>()
        var current: Wohnung? = null
        for (r in sheet.firstRowNum + 1..sheet.lastRowNum) {
            val row = sheet.getRow(r) ?: continue
            fun text(name: String) = column[name]?.let { formatter.formatCellValue(row.getCell(it)).trim() }.orEmpty()
            fun number(name: String): Double? = column[name]?.let { row.getCell(it) }?.let(::numberOf)
            if (BAULEITER_EXCEL_HEADERS.all { text(it).isEmpty() }) continue
            val key = listOf(text("Nach Wohnung"), text("Nummer / Geschoss"), text("Wohnung Mieter"))
            if (key.any { it.isNotEmpty() }) {
                current = wohnungen.getOrPut(key.joinToString("|")) {
                    Wohnung(
                        id = rowId(r),
                        projectId = projectId,
                        nachWohnung = key[0],
                        nummerGeschoss = key[1],
                        wohnungMieter = key[2],
                        anrede = text("Anrede").ifEmpty { null },
                        vorname = text("Vorname").ifEmpty { null },
                        nachname = text("Nachname").ifEmpty { null },
                        typTelefon = text("Typ Telefon").ifEmpty { null },
                    )
                }
            }
            val wohnung = current ?: continue
            positionen += Position(
                id = rowId(r),
                projectId = projectId,
                wohnungId = wohnung.id,
                position = number("Pos.") ?: (positionen.count { it.wohnungId == wohnung.id } + 1).toDouble(),
                stueckzahl = number("Stück") ?: 1.0,
                raum = text("Raum"),
                beschreibung = text("Beschreibung"),
                anschlag = text("Anschlag"),
                typ = text("Typ"),
                innenBreite = number("Innen B"),
                innenHoehe = number("Innen H"),
                verbrLinks = number("Verbr. links"),
                verbrOben = number("Verbr. oben"),
                verbrRechts = number("Verbr. rechts"),
                kopplung = text("Kopplung").ifEmpty { null },
                teilhaber = text("Teilhaber").ifEmpty { null },
            )
        }
        return ExcelReadResult(Project(projectId, sheet.sheetName), wohnungen.values.toList(), positionen, file.name)
    }
}

/** Numeric cells as they are; text cells such as "626" or "1,5" parsed. */
private fun numberOf(cell: Cell): Double? = when (cell.cellType) {
    CellType.NUMERIC -> cell.numericCellValue
    CellType.FORMULA -> runCatching { cell.numericCellValue }.getOrNull()
    else -> runCatching { cell.stringCellValue }.getOrNull()?.trim()?.replace(',', '.')?.toDoubleOrNull()
}

/** A positive id below 2^48 from a hash of the name, so it stays exact as a JSON number. */
private fun stableId(name: String): Long =
    MessageDigest.getInstance("SHA-256").digest(name.toByteArray())
        .take(6).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
