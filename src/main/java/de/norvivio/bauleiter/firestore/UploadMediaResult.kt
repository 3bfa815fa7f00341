package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/** Ergebnis des Upload-Vorgangs: Speicherpfad + proxyUrl. */
@Serializable
data class UploadMediaResult(
    val storagePath: String,
    val proxyUrl: String,
    /** `true` wenn derselbe Inhalt bereits vorher hochgeladen wurde. */
    val duplicate: Boolean = false,
)
