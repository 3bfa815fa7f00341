/*
 * Serializable request body that carries only the id of the share to revoke.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
internal data class RevokeShareRequest(val shareId: String)
