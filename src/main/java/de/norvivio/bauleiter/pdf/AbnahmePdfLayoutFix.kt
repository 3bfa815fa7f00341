/*
 * Prepares an Abnahme HTML string for OpenHTMLToPDF in three steps. It removes the viewport meta
 * tag, rewrites the page size, widths and padding, and then injects an override stylesheet before
 * the closing style tag. Each step is a plain text replacement, so it only acts when its exact
 * substring is present; otherwise the HTML passes through unchanged. The injected rules use
 * !important so they still win over earlier rules the replacements missed.
 */
package de.norvivio.bauleiter.pdf

/**
 * Adjusts the Abnahme HTML for rendering with OpenHTMLToPDF: drops the viewport meta tag,
 * rewrites the page size and fixed widths, and appends PDF-specific CSS before `</style>`.
 */
fun applyOpenHtmlPdfLayoutFixes(html: String): String {
    var out = html
    // Matches case-insensitively and also removes the whitespace after the tag; `[^>]*` stops at
    // the first `>`, so only the tag itself is removed.
    out = out.replace(Regex("""<meta name="viewport"[^>]*>\s*""", RegexOption.IGNORE_CASE), "")
    // This is an exact literal match, so a spacing difference leaves the original rule in place,
    // but the injected CSS declares the same @page rule again.
    out = out.replace(
        "@page { size: A4; margin: 12mm; }",
        "@page { size: A4 portrait; margin: 10mm; }",
    )
    // This replaces every occurrence, not just the one on the page container. With 10mm margins an
    // A4 sheet leaves 190mm of content width, so a 210mm box would overflow it.
    out = out.replace("width: 210mm;", "width: 100%; max-width: 100%;")
    // `[^;]*` also absorbs any extra shorthand values, so "padding: 12mm 15mm;" becomes "padding:
    // 0;".
    out = out.replace(Regex("""padding:\s*12mm[^;]*;"""), "padding: 0;")

    // The floated .meta (58%) and .dt (40%) add up to 98%, so they fit side by side, and the
    // overflow: hidden containers enclose the floats. The image columns work the same way: 48% +
    // 2% margin + 48% fits in one row. .fenster-page starts each window section on a new page.
    val pdfCss = """
/* Bauleiter OpenHTMLToPDF layout fixes */
@page { size: A4 portrait; margin: 10mm; }
html, body {
  width: 100% !important;
  max-width: 100% !important;
  margin: 0 !important;
  padding: 0 !important;
  font-family: 'DejaVu Sans', sans-serif !important;
}
.page {
  width: 100% !important;
  max-width: 100% !important;
  min-height: 0 !important;
  padding: 0 !important;
  margin: 0 !important;
  box-sizing: border-box !important;
}
h1 { font-size: 21px !important; margin: 0 0 10mm 0 !important; }
.top { display: block !important; margin-bottom: 10mm !important; overflow: hidden !important; }
.meta {
  display: block !important;
  width: 58% !important;
  float: left !important;
  font-size: 13px !important;
}
.meta .label {
  display: inline-block !important;
  width: 36% !important;
  font-weight: 700 !important;
  vertical-align: top !important;
  box-sizing: border-box !important;
}
.meta div:not(.label) {
  display: inline-block !important;
  width: 62% !important;
  vertical-align: top !important;
  box-sizing: border-box !important;
  margin-bottom: 3px !important;
}
.dt {
  display: block !important;
  width: 40% !important;
  float: right !important;
  font-size: 13px !important;
}
.dt div {
  display: inline-block !important;
  width: 48% !important;
  box-sizing: border-box !important;
  margin-bottom: 3px !important;
}
.checkline {
  display: block !important;
  margin: 0 0 10mm 0 !important;
  font-size: 14px !important;
  overflow: hidden !important;
}
.checkline .box {
  display: inline-block !important;
  width: 26px !important;
  height: 26px !important;
  border: 1px solid #333 !important;
  vertical-align: middle !important;
  margin-right: 8px !important;
  text-align: center !important;
  line-height: 24px !important;
  font-size: 15px !important;
  font-weight: 700 !important;
  box-sizing: border-box !important;
}
.checkline > div:not(.box) { display: inline !important; }
.section-title { font-size: 14px !important; margin-bottom: 4px !important; }
table {
  width: 100% !important;
  max-width: 100% !important;
  table-layout: fixed !important;
  border-collapse: collapse !important;
  font-size: 11px !important;
  margin: 0 0 8mm 0 !important;
}
th, td {
  padding: 3px 4px !important;
  font-size: 11px !important;
  word-wrap: break-word !important;
  overflow-wrap: break-word !important;
}
.sigs {
  display: block !important;
  overflow: hidden !important;
  margin-top: 6mm !important;
  font-size: 13px !important;
}
.sig {
  display: inline-block !important;
  width: 48% !important;
  vertical-align: top !important;
  margin-bottom: 6mm !important;
  box-sizing: border-box !important;
}
.fenster-page { page-break-before: always; padding-top: 6mm !important; }
.fenster-header { font-size: 16px !important; margin-bottom: 8mm !important; }
.fenster-images { display: block !important; overflow: hidden !important; margin-bottom: 8mm !important; }
.fenster-images-col {
  display: inline-block !important;
  width: 48% !important;
  vertical-align: top !important;
  box-sizing: border-box !important;
}
.fenster-images-col + .fenster-images-col { margin-left: 2% !important; }
.fenster-images-col img {
  max-width: 100% !important;
  max-height: 65mm !important;
  height: auto !important;
}
.fenster-options { font-size: 11px !important; }
.fenster-options .checkline { margin-bottom: 4px !important; font-size: 11px !important; }
.fenster-meta { display: block !important; font-size: 11px !important; margin-top: 6mm !important; }
.fenster-meta > div { margin-bottom: 4px !important; }
""".trimIndent()

    // Every `</style>` receives the CSS, so a document with several style blocks gets several
    // copies, and one without any gets none. Appending after the existing rules also lets these
    // rules win ties by source order.
    out = out.replace("</style>", "$pdfCss\n</style>")
    return out
}
