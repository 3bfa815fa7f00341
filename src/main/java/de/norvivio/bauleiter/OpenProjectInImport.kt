package de.norvivio.bauleiter

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.notifications.NewTeamUpload

/** The state-holder form of AuthedShell's openProjectInImport: shows [data] in Import. */
internal fun openProjectInImport(
    importReadOnly: MutableState<Boolean?>,
    pendingUploadOpen: MutableState<NewTeamUpload?>,
    importResult: MutableState<ExcelReadResult?>,
    data: ExcelReadResult,
    readOnly: Boolean,
    upload: NewTeamUpload? = null,
) {
    importReadOnly.value = readOnly
    pendingUploadOpen.value = upload
    importResult.value = data
}
