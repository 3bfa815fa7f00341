/*
 * Serializable holder for one optional message string; a missing field decodes to null.
 */
package de.norvivio.bauleiter.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class FirebaseErrorPayload(val message: String? = null)
