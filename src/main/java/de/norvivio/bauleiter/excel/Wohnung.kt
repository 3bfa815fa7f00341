package de.norvivio.bauleiter.excel

import kotlinx.serialization.Serializable

/**
 * A flat of a project. The last four fields are null when the sheet leaves them blank.
 */
@Serializable
data class Wohnung(
    val id: Long,
    val projectId: Long,
    val nachWohnung: String,
    val nummerGeschoss: String,
    val wohnungMieter: String,
    val anrede: String?,
    val vorname: String?,
    val nachname: String?,
    val typTelefon: String?,
)
