package de.norvivio.bauleiter.excel

import kotlinx.serialization.Serializable

/**
 * A window (Fenster) of a Wohnung. Dimensions are in mm and null when the sheet leaves them blank.
 */
@Serializable
data class Position(
    val id: Long,
    val projectId: Long,
    val wohnungId: Long,
    val position: Double,
    val stueckzahl: Double,
    val raum: String,
    val beschreibung: String,
    val anschlag: String,
    val typ: String,
    val innenBreite: Double?,
    val innenHoehe: Double?,
    val verbrLinks: Double?,
    val verbrOben: Double?,
    val verbrRechts: Double?,
    val kopplung: String?,
    val teilhaber: String?,
)
