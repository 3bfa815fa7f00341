/*
 * Pairs a project id with its archive flag and a nullable archive timestamp.
 */
package de.norvivio.bauleiter.excel

data class CloudProjectArchiveStatus(
    val projectId: Long,
    val archived: Boolean,
    val archivedAt: Long?,
)
