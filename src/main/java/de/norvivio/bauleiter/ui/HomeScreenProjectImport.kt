/*
 * Loads the stored data for a saved project by its id and passes it to the caller's callback.
 */
package de.norvivio.bauleiter.ui

import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.loadProjectData

/**
 * Importiert Projektdaten fuer eine gespeicherte Projektkarte.
 */
internal suspend fun homeScreenProjectImport(
    project: Project,
    onImportSuccess: (ExcelReadResult) -> Unit,
) {
    // When the load returns null, the callback is not called.
    loadProjectData(project.id)?.let(onImportSuccess)
}
