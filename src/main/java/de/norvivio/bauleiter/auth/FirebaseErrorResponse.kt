/*
 * Holds an optional error payload; an absent field decodes as null.
 */
package de.norvivio.bauleiter.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class FirebaseErrorResponse(
    val error: FirebaseErrorPayload? = null,
)
