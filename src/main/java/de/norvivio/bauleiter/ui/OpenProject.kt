/*
 * Loads a saved project's data by its id and passes the result to the callback.
 */
package de.norvivio.bauleiter.ui

import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.loadProjectData

suspend fun openProject(
    project: Project,
    onOpenProject: (ExcelReadResult) -> Unit
) {
    // When loading returns null, the callback is not called.
    loadProjectData(project.id)?.let { onOpenProject(it) }
}
