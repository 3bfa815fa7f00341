/*
 * Serializable record of a project's sheet name and archive state.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so partial data still decodes, and archivedAt stays null unless it is
 * set.
 */
@Serializable
internal data class FirestoreProjectStatus(
    val projectId: String = "",
    val sheetName: String = "",
    val archived: Boolean = false,
    val archivedAt: Long? = null
)
