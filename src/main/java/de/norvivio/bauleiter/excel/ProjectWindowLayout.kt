/*
 * Total window count for a project, plus position ids grouped under each Wohnung key.
 */
package de.norvivio.bauleiter.excel

data class ProjectWindowLayout(
    val totalWindows: Int,
    val positionIdsByWohnung: Map<Long, List<Long>>
)
