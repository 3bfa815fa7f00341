package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/**
 * Request for creating a share of one or more projects.
 */
@Serializable
internal data class CreateShareRequest(
    val projectIds: List<String>,
    val recipientLabel: String,
    val recipientEmail: String = "",
    val label: String = "",
    val expiresAt: Long? = null,
    val includePhotos: Boolean = true,
    val includePdfs: Boolean = true,
)
