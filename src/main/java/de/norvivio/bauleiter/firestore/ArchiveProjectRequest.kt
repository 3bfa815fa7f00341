package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/**
 * Request to archive a project.
 */
@Serializable
data class ArchiveProjectRequest(
    val projectId: String
)
