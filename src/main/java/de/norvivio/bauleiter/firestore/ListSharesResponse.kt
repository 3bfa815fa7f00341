/*
 * Serializable response carrying share summaries; a missing field decodes as an empty list.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
data class ListSharesResponse(
  val shares: List<ProjectShareSummary> = emptyList()
)
