/*
 * Builds an acceptance protocol for the first Wohnung and its windows and renders it through the
 * HTML template to a PDF file. It then reads the text back with PDFBox. The text must name the
 * tenant, the fitter and the date, and the place must be taken from the project name. The page
 * count must be one plus one per Position.
 */
package de.norvivio.bauleiter.pdf

import de.norvivio.bauleiter.TestCloud
import de.norvivio.bauleiter.excel.AppointmentAssignment
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AbnahmePdfTest {
    @Test
    fun `the protocol PDF names the tenant and date and has a page per window`() = runBlocking {
        // The name ends in the city, which abnahme.ort must return.
        val data = TestCloud.project("Musterstr 12, 12345 Musterstadt #1")
        val wohnung = data.wohnungen[0]
        val positionen = data.positionen.filter { it.wohnungId == wohnung.id }
        val assignment = AppointmentAssignment("t@example.test", "Team", wohnung.id, 1_767_225_600_000, null, null, null, null, emptyList())
        val input = AbnahmePdfInput(
            data.project.sheetName, wohnung, assignment, positionen, AbnahmeVariant.Fenstermontage, "Paul Monteur", true, "08:00",
            positionen.associate { it.id to ProtocolSelection() }, null,
        )
        val abnahme = AbnahmePdfBuilder.build(input)
        val html = buildAbnahmeHtml(loadAbnahmePdfTemplateHtml(), abnahme)
        val file = Files.createTempFile("abnahme", ".pdf").toFile().apply { deleteOnExit() }
        generateAbnahmePdfFile(html, file.path).getOrThrow()

        PDDocument.load(file).use { doc ->
            val text = PDFTextStripper().getText(doc)
            assertTrue("Max Muster" in text, text)
            assertTrue("Paul Monteur" in text, text)
            assertEquals("Musterstadt", abnahme.ort)
            assertTrue(abnahme.datum in text, text)
            // The first Wohnung has two windows, so three pages are expected.
            assertEquals(1 + positionen.size, doc.numberOfPages)
        }
    }
}
