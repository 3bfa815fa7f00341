/*
 * Serializable project record; it is unarchived, with null archivedAt, unless given otherwise.
 */
package de.norvivio.bauleiter.excel

import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val id: Long,
    val sheetName: String,
    val archived: Boolean = false,
    val archivedAt: Long? = null,
)
