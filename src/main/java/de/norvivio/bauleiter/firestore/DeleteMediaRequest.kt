/*
 * Serializable request identifying media to delete; appointmentId and kind are required, other
 * fields default to null.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
data class DeleteMediaRequest(
    val appointmentId: String,
    val kind: String,
    val scope: String? = null,
    val positionId: String? = null,
    val beforeAfter: String? = null,
    val storageFileName: String? = null,
    val proxyUrl: String? = null
)
