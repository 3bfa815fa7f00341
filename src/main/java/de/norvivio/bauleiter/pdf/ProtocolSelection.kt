/*
 * Tracks which item ids are checked and the details entered per id, for the PDF generation.
 */
package de.norvivio.bauleiter.pdf

/**
 * Auswahl-Zustand + pro-Item-Details für die PDF-Generierung.
 */
data class ProtocolSelection(
    val checkedIds: Set<String> = emptySet(),
    val details: Map<String, ProtocolItemDetails> = emptyMap(),
) {
    fun isChecked(id: String): Boolean = id in checkedIds
    /**
     * Ids without a stored entry get a new default with empty text and zero hours and minutes.
     */
    fun detailFor(id: String): ProtocolItemDetails = details[id] ?: ProtocolItemDetails()
}
