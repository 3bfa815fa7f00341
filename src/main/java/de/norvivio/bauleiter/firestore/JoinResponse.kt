/*
 * Serializable wrapper whose result defaults to null, so decoding still succeeds when the result
 * field is missing.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
internal data class JoinResponse(val result: JoinResult? = null)
