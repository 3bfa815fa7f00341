package de.norvivio.bauleiter.pdf

// ─── Input-DTOs für die PDF-Sektionen ──────────────────────────────────────────

data class RestarbeitenRow(
    val raum: String,
    val beschreibung: String,
)
