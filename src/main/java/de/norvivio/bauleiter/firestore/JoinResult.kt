/*
 * Serializable join outcome whose companyId and role fall back to empty strings when absent from
 * decoded input.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
internal data class JoinResult(val companyId: String = "", val role: String = "")
