package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/**
 * Response to an archive project request.
 */
@Serializable
data class ArchiveProjectResponse(
    val success: Boolean = false,
    val projectId: String? = null,
    val appointmentsUpdated: Int = 0,
    val archivedAt: Long? = null
)
