/*
 * Wraps an optional error body; when the error key is absent, it defaults to null.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
data class CloudErrorEnvelope(val error: CloudErrorBody? = null)
