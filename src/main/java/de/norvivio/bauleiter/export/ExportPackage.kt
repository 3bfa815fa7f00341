/*
 * Groups the ZIP file entries together with the rows for the export index.
 */
package de.norvivio.bauleiter.export

data class ExportPackage(
    val entries: List<ExportFileEntry>,
    val indexRows: List<ExportIndexRow>,
)
