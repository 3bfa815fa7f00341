/*
 * Holds the data for one export index row: address, tenant and phone, room, window description,
 * appointment, team, before and after photo counts, optional thumbnail URLs and PDF paths.
 */
package de.norvivio.bauleiter.export

data class ExportIndexRow(
    val strasse: String,
    val hausnummer: String,
    val mietobjekt: String,
    val lage: String,
    val nachname: String,
    val vorname: String,
    val telefon: String,
    val zimmer: String,
    val fensterBeschreibung: String,
    val termin: String,
    val team: String,
    val beforeCount: Int,
    val afterCount: Int,
    val beforeThumbnailUrl: String?,
    val afterThumbnailUrl: String?,
    val pdfPaths: List<String>,
)
