package de.norvivio.bauleiter.pdf

/**
 * Datenklasse mit allen auszufüllenden Feldern für die Abnahme-PDF.
 * Wird von buildAbnahmeHtml verwendet.
 */
data class AbnahmeData(
    // Header
    val ort: String,
    val strasse: String,
    val mieter: String,
    val geschossLage: String,
    val datum: String,
    val anfang: String,
    val maengelfrei: Boolean,

    // Zusatzarbeiten
    val zusatzarbeiten: List<ZusatzarbeitRow>,

    // Restarbeiten
    val restarbeiten: List<RestarbeitenRow>,

    // Positionen / Maßtabelle
    val positionen: List<PositionRow>,

    // Unterschriften
    val mieterVorname: String,
    val mieterNachname: String,
    val monteurName: String,
    val mieterSignatureBase64: String,
    val monteurSignatureBase64: String,

    // Vorher-Nachher-Seiten
    val fensterPages: List<FensterPageData>
)

/** Checkbox-Zeichen für PDF */
const val PDF_CHECK_MARK = "\u2713"
