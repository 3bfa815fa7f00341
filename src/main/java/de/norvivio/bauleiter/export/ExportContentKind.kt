package de.norvivio.bauleiter.export

/**
 * Filter für den ZIP-Export: wählt, welche Medientypen exportiert werden.
 */
enum class ExportContentKind {
    /** Fotos und PDFs. */
    All,

    /** Nur Fotos. */
    ImagesOnly,

    /** Nur PDFs. */
    PdfsOnly,
    ;

    /**
     * All keeps both flags true; each single-type kind turns off only the other type.
     */
    val includeImages: Boolean get() = this != PdfsOnly
    val includePdfs: Boolean get() = this != ImagesOnly
}
