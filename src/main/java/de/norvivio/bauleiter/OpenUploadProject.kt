/*
 * Opens the project that a team upload points to. Its data is loaded by the upload's project id,
 * and the upload itself is passed on to openProjectInImport.
 */
package de.norvivio.bauleiter

import androidx.compose.runtime.MutableState

import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.loadProjectData
import de.norvivio.bauleiter.notifications.NewTeamUpload

internal suspend fun openUploadProject(
    upload: NewTeamUpload,
    importReadOnly: MutableState<Boolean?>,
    pendingUploadOpen: MutableState<NewTeamUpload?>,
    importResult: MutableState<ExcelReadResult?>,
) {
    val loaded = loadProjectData(upload.projectId)
    // When no data exists for that id, the function returns without touching any state or the
    // pending upload.
    if (loaded != null) {
        openProjectInImport(importReadOnly, pendingUploadOpen, importResult, loaded, false, upload)
    }
}
