/*
 * Loads a stored project by its id. When data is found, it is handed to openProjectInImport
 * together with the three shared states and no upload.
 */
package de.norvivio.bauleiter

import androidx.compose.runtime.MutableState

import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.loadProjectData
import de.norvivio.bauleiter.notifications.NewTeamUpload

internal suspend fun openProjectById(
    projectId: Long,
    importReadOnly: MutableState<Boolean?>,
    pendingUploadOpen: MutableState<NewTeamUpload?>,
    importResult: MutableState<ExcelReadResult?>,
) {
    val loaded = loadProjectData(projectId)
    // When loading yields null, nothing is opened and none of the three states change.
    if (loaded != null) {
        openProjectInImport(importReadOnly, pendingUploadOpen, importResult, loaded, false)
    }
}
