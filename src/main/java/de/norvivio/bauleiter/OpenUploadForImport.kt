/*
 * Loads the project behind a new team upload and opens it in the import flow through
 * openProjectInImport, passing the upload and a false flag.
 */
package de.norvivio.bauleiter

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.loadProjectData
import de.norvivio.bauleiter.notifications.NewTeamUpload

private suspend fun openUploadForImport(
    upload: NewTeamUpload,
    importReadOnly: MutableState<Boolean?>,
    pendingUploadOpen: MutableState<NewTeamUpload?>,
    importResult: MutableState<ExcelReadResult?>
) {
    // If no project data is loaded, the call returns early and none of the three states are
    // touched.
    val result = loadProjectData(upload.projectId) ?: return
    openProjectInImport(importReadOnly, pendingUploadOpen, importResult, result, false, upload)
}
