/*
 * Serializable holder for a share id, portal URL and token.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/**
 * Empty-string defaults let decoding succeed when a field is absent.
 */
@Serializable
data class CreateShareResponse(
    val shareId: String = "",
    val portalUrl: String = "",
    val token: String = "",
)
