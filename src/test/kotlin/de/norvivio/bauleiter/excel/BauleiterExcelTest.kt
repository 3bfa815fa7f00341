/*
 * Round-trips the Bauleiter Excel format. A workbook written with Apache POI is read into a
 * project with its Wohnungen and Positionen, persisted locally and loaded back. An exported
 * template with only the header row must read back as an empty project. Blank Wohnung cells make a
 * row belong to the Wohnung above, and numbers may come as numeric or text cells. A sheet without
 * the header row is rejected with IllegalArgumentException.
 */
package de.norvivio.bauleiter.excel

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BauleiterExcelTest {
    /**
     * Each test writes its own temp .xlsx, which is removed when the JVM exits.
     */
    private fun tempFile() = Files.createTempFile("bauleiter", ".xlsx").toFile().also { it.deleteOnExit() }

    /** Two Wohnungen; the second row leaves the Wohnung columns blank and belongs to the first. */
    private fun writeSheet(file: File, sheetName: String) {
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet(sheetName)
            // Numbers and strings are mixed: the text "800" and the empty strings exercise
            // text-number parsing and blank-to-null reading.
            val rows = listOf(
                BAULEITER_EXCEL_HEADERS,
                listOf("WE 1", "05:  EG", "Links Muster", "Herr", "Max", "Muster", "0171", 1, 1, "Küche", "Fenster 2-flg", "DIN L", "Dreh", 626, 1200, 10, 20, 30, "", ""),
                listOf("", "", "", "", "", "", "", 2, 1, "Bad", "Fenster 1-flg", "DIN R", "Kipp", "800", "", "", "", "", "K1", ""),
                listOf("WE 2", "05:  1.OG", "Rechts Beispiel", "", "", "", "", 1, 2, "Wohnen", "Tür", "DIN L", "Waage/ Türe", "", "", "", "", "", "", "T"),
            )
            rows.forEachIndexed { r, values ->
                val row = sheet.createRow(r)
                // Numbers become numeric cells as Double and everything else becomes a string
                // cell, so "800" stays text.
                values.forEachIndexed { c, v ->
                    if (v is Number) row.createCell(c).setCellValue(v.toDouble()) else row.createCell(c).setCellValue(v.toString())
                }
            }
            file.outputStream().use { wb.write(it) }
        }
    }

    @Test
    fun `an imported sheet is stored and loaded back`() = runBlocking {
        // The nanotime suffix keeps each run's sheet name, and so its project, apart from projects
        // persisted earlier.
        val sheetName = "Musterstr 12 #${System.nanoTime() % 1_000_000}"
        val file = tempFile()
        writeSheet(file, sheetName)

        val result = readBauleiterExcelFile(file)
        assertEquals(sheetName, result.project.sheetName)
        assertEquals(listOf("WE 1", "WE 2"), result.wohnungen.map { it.nachWohnung })
        // The second Wohnung's blank first-name cell is read as null, not as an empty string.
        assertEquals(listOf("Max", null), result.wohnungen.map { it.vorname })
        val (first, second, third) = result.positionen
        // The second data row has blank Wohnung columns, so it joins WE 1, and the wohnungIds come
        // out as first, first, second.
        assertEquals(listOf(result.wohnungen[0].id, result.wohnungen[0].id, result.wohnungen[1].id), listOf(first.wohnungId, second.wohnungId, third.wohnungId))
        assertEquals(626.0, first.innenBreite)
        // The text cell "800" is parsed to 800.0, and the blank height cell becomes null.
        assertEquals(800.0, second.innenBreite)
        assertEquals(null, second.innenHoehe)
        assertEquals("K1", second.kopplung)
        // The ninth column, 2 in the last row, is read as the Stückzahl.
        assertEquals(2.0, third.stueckzahl)

        // Persisting and then loading by project id must give equal Wohnungen and the same
        // Positionen, whatever their order.
        persistBauleiterData(result)
        assertTrue(loadProjects().any { it.id == result.project.id && it.sheetName == sheetName })
        val loaded = loadProjectData(result.project.id)!!
        assertEquals(result.wohnungen, loaded.wohnungen)
        assertEquals(result.positionen.sortedBy { it.id }, loaded.positionen.sortedBy { it.id })

        // The same sheet imported again keeps its ids.
        assertEquals(result.positionen.map { it.id }, readBauleiterExcelFile(file).positionen.map { it.id })
    }

    @Test
    fun `the exported template has the header row and imports as an empty project, a sheet without it is refused`() {
        val file = tempFile()
        // An empty row list writes only the header, and the result's message carries the absolute
        // path.
        val export = writeBauleiterExcelFile(file, "Bauleiter", BAULEITER_EXCEL_HEADERS, emptyList())
        assertTrue(export.success)
        assertEquals(file.absolutePath, export.message)

        WorkbookFactory.create(file).use { wb ->
            val header = wb.getSheetAt(0).getRow(0)
            // lastCellNum is one past the last cell index, so the range covers every header cell.
            assertEquals(BAULEITER_EXCEL_HEADERS, (0 until header.lastCellNum).map { header.getCell(it).stringCellValue })
        }
        val back = readBauleiterExcelFile(file)
        assertEquals("Bauleiter", back.project.sheetName)
        assertTrue(back.wohnungen.isEmpty() && back.positionen.isEmpty())

        // A workbook without those headers is no Bauleiter sheet.
        writeBauleiterExcelFile(file, "Preisliste", listOf("Artikel", "Preis"), listOf(listOf("Fenster", 100)))
        assertFailsWith<IllegalArgumentException> { readBauleiterExcelFile(file) }
    }
}
