package de.norvivio.bauleiter.pdf

/**
 * Pro-Item-Detail-Daten: Freitext und Zeitaufwand in Stunden und Minuten.
 */
data class ProtocolItemDetails(
    val text: String = "",
    val hours: Int = 0,
    val minutes: Int = 0,
)
