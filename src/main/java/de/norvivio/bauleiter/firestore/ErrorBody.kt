package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/** Fehler-Body einer Antwort. */
@Serializable
internal data class ErrorBody(val message: String? = null)
