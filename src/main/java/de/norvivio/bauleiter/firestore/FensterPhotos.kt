package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/** Before and after photo URLs of one window (Fenster). */
@Serializable
data class FensterPhotos(
    val urlsBefore: List<String> = emptyList(),
    val urlsAfter: List<String> = emptyList(),
) {
    val hasAny get() = urlsBefore.isNotEmpty() || urlsAfter.isNotEmpty()
}
