/*
 * Serializable reply to a revoke request; `success` is false when the field is absent.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
internal data class RevokeShareResponse(val success: Boolean = false)
