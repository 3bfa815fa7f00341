/*
 * Serializable list of project statuses that decodes to an empty list when the projects field is
 * missing.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
internal data class ListFirestoreProjectsResponse(
    val projects: List<FirestoreProjectStatus> = emptyList(),
)
