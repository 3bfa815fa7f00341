package de.norvivio.bauleiter.pdf

/** Eine Zeile für die Abnahme-Positionstabelle. */
data class PositionRow(
    val pos: String,
    val raum: String,
    val masse: String,
    val bemerkungen: String
)
