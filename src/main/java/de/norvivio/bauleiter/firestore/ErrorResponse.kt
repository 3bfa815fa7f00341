/*
 * Serializable holder for an optional error body.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/**
 * The null default lets decoding succeed when the error field is absent.
 */
@Serializable
internal data class ErrorResponse(val error: ErrorBody? = null)
