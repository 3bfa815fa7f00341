/*
 * Turns an HTML acceptance-protocol page into a PDF file on the JVM desktop, lets the user choose
 * where to save it, and opens the result. generateAbnahmePdfFile runs the rendering on the IO
 * dispatcher and wraps any exception in a failed Result. renderHtmlToPdf first applies layout
 * fixes, then converts the HTML to XHTML and renders it with the bundled fonts. It then checks the
 * written file and deletes it on every failure path.
 */
package de.norvivio.bauleiter.pdf

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import de.norvivio.bauleiter.util.openUrl
import java.awt.Desktop
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.pdmodel.PDDocument
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Entities

suspend fun generateAbnahmePdfFile(html: String, outputPath: String): Result<String> {
    return withContext(Dispatchers.IO) {
        runCatching {
            val file = File(outputPath)
            renderHtmlToPdf(html, file)
            // On success the Result carries the same path string that was passed in.
            outputPath
        }
    }
}

fun showAbnahmePdfSaveDialog(defaultFileName: String): File? {
    val fileChooser = JFileChooser()
    fileChooser.dialogTitle = "Save Abnahmeprotokoll PDF"
    fileChooser.fileFilter = FileNameExtensionFilter("PDF files", "pdf")
    fileChooser.selectedFile = File(defaultFileName)
    if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
        var selected = fileChooser.selectedFile
        // A chosen name like "protokoll" becomes "protokoll.pdf" in the same folder, while "X.PDF"
        // is kept because the check ignores case.
        if (!selected.name.endsWith(".pdf", true)) {
            selected = File(selected.parentFile, "${selected.name}.pdf")
        }
        return selected
    }
    return null
}

fun openLocalPdf(path: String) {
    val file = File(path)
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
        val opened = runCatching { Desktop.getDesktop().open(file) }.isSuccess
        if (!opened) openUrl(file.toURI().toString())
    } else {
        openUrl(file.toURI().toString())
    }
}

/**
 * OpenHTML-to-PDF requires well-formed XHTML. Jsoup serializes to that shape while
 * resolving HTML entities.
 */
fun htmlToXhtml(html: String): String {
    // Strips a leading byte order mark and any doctype, so only the XHTML Strict doctype added
    // below appears in the output.
    val cleaned = html.trimStart('\uFEFF').replace(
        Regex("<!doctype[^>]*>", RegexOption.IGNORE_CASE),
        "",
    )
    val doc = Jsoup.parse(cleaned)
    // XML syntax with XHTML escaping self-closes void tags and writes entities the renderer can
    // parse; pretty printing is off so no whitespace is added.
    doc.outputSettings()
        .syntax(Document.OutputSettings.Syntax.xml)
        .escapeMode(Entities.EscapeMode.xhtml)
        .prettyPrint(false)
    return buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append(
            "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" " +
                "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n",
        )
        append(doc.outerHtml())
    }
}

private fun PdfRendererBuilder.useAbnahmeFonts() = apply {
    useFont({ AbnahmePdfFonts.sansStream() }, "DejaVu Sans")
    // Registers the bold face under the same family with weight 700, so bold text maps to it; the
    // final argument enables font subsetting.
    useFont(
        { AbnahmePdfFonts.sansBoldStream() },
        "DejaVu Sans",
        700,
        BaseRendererBuilder.FontStyle.NORMAL,
        true,
    )
}

private fun renderHtmlToPdf(html: String, file: File) {
    file.parentFile?.mkdirs()
    val printable = applyOpenHtmlPdfLayoutFixes(html)
    val xhtml = htmlToXhtml(printable)
    try {
        file.outputStream().use { out ->
            PdfRendererBuilder()
                .useFastMode()
                .useAbnahmeFonts()
                .withHtmlContent(xhtml, null)
                .toStream(out)
                .run()
        }
    } catch (error: Exception) {
        // Removes a partly written file so that a failed render leaves no broken PDF behind.
        if (file.exists()) file.delete()
        throw IllegalStateException("PDF render failed: ${error.message}", error)
    }

    if (!file.exists() || file.length() == 0L) {
        file.delete()
        throw IllegalStateException("PDF file was not written")
    }
    // Reopens the output with PDFBox to confirm that it parses and has at least one page.
    PDDocument.load(file).use { doc ->
        if (doc.numberOfPages <= 0) {
            file.delete()
            throw IllegalStateException("PDF has no pages")
        }
    }
}
