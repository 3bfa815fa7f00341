package de.norvivio.bauleiter.pdf

/** Daten für eine Fensterseite im Protokoll-PDF. */
data class FensterPageData(
    val raum: String,
    val typ: String,
    val beforeImagePaths: List<String> = emptyList(),
    val afterImagePaths: List<String> = emptyList(),
    val beforeImages: List<String> = emptyList(),
    val afterImages: List<String> = emptyList(),
    val checkedOptions: List<String>,
    val eigenBemerkungen: String,
    val anfang: String,
    val ende: String
)
