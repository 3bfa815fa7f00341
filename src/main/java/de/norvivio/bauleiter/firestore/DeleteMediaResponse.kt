/*
 * Serializable deletion result; a missing success field decodes as false.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
data class DeleteMediaResponse(
    val success: Boolean = false
)
