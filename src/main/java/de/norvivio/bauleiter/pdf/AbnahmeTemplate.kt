package de.norvivio.bauleiter.pdf

import bauleiter.composeapp.generated.resources.Res

/**
 * Loads the PDF template for Abnahme reports (composeResources → files/pdf_1.html).
 */
suspend fun loadAbnahmePdfTemplateHtml(): String {
    // The path is relative to composeResources. Bytes are decoded as UTF-8.
    val bytes = Res.readBytes("files/pdf_1.html")
    return bytes.decodeToString()
}
