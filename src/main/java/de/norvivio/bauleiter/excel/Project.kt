package de.norvivio.bauleiter.excel

/**
 * Defaults describe an active project: not archived, no archive timestamp.
 */
data class Project(
    val id: Long,
    val sheetName: String,
    val archived: Boolean = false,
    val archivedAt: Long? = null,
)
