/*
 * Holds one share record as an immutable value that kotlinx.serialization can encode and decode.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a field fills it with empty text,
 * zero, null or true.
 */
@Serializable
data class ProjectShareSummary(
    val shareId: String = "",
    val projectIds: List<String> = emptyList(),
    val recipientLabel: String = "",
    val recipientEmail: String = "",
    val label: String = "",
    val createdAt: Long = 0,
    val expiresAt: Long? = null,
    val revoked: Boolean = false,
    val includePhotos: Boolean = true,
    val includePdfs: Boolean = true,
)
