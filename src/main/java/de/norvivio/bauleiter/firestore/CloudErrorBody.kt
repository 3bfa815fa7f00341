/*
 * Models an error body whose only field is an optional message, null when absent.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
data class CloudErrorBody(val message: String? = null)
