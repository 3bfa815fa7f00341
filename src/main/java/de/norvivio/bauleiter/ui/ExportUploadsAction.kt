/*
 * Runs one export of a project's uploads to a ZIP file, reporting progress and the final outcome
 * through caller-owned MutableState values. The steps run in order: reset progress, get an ID
 * token, fetch photos for the selected Wohnungen, build the export package, then write the ZIP.
 * Each exit, early or final, sets isExportingZip back to false and leaves a message in
 * exportResultMessage, while showExportProgressDialog is only ever set to true here.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.export.ExportContentKind
import de.norvivio.bauleiter.export.buildExportPackage
import de.norvivio.bauleiter.export.exportProjectUploadsZip
import de.norvivio.bauleiter.export.fetchPhotosForWohnungen
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.i18n.LanguagePreferences
import de.norvivio.bauleiter.i18n.translate

/**
 * Holds the export inputs and the UI state it writes to; selectedWohnungIds is read at each use
 * and is not modified.
 */
internal class ExportUploadsAction(
    private val teams: List<Team>,
    private val chosen: List<Team>,
    private val authRepository: AuthRepository?,
    private val projectId: Long,
    private val filteredAssignments: List<AppointmentAssignment>,
    private val result: ExcelReadResult,
    private val contentKind: ExportContentKind,
    private val exportResultMessage: MutableState<String?>,
    private val exportIndeterminate: MutableState<Boolean>,
    private val exportCurrent: MutableState<Int>,
    private val exportTotal: MutableState<Int>,
    private val exportProgressLabel: MutableState<String>,
    private val showExportProgressDialog: MutableState<Boolean>,
    private val isExportingZip: MutableState<Boolean>,
    private val selectedWohnungIds: MutableState<Set<Long>>
) {
    /**
     * Must run in a coroutine because token refresh, photo fetching and ZIP writing are suspend
     * calls.
     */
    suspend fun execute() {
        exportResultMessage.value = null
        // The progress bar stays indeterminate until the ZIP step supplies real counts, as the
        // counters stay at 0/0 before then.
        exportIndeterminate.value = true
        exportCurrent.value = 0
        exportTotal.value = 0
        exportProgressLabel.value = translate(LanguagePreferences.load(), "importData.exportLoadingUploads")
        showExportProgressDialog.value = true
        isExportingZip.value = true
        val lang = LanguagePreferences.load()

        // Combine teams and chosen teams, deduplicated by lower-cased e-mail
        val mergedTeams = (teams + chosen).distinctBy { it.email.lowercase() }
        // Tag entries with their team only when more than one team was chosen
        val appendTeamTag = chosen.size > 1

        // Get fresh token for export, falling back to the current user's token
        val authToken = authRepository?.refreshIdToken() ?: authRepository?.currentUser?.value?.idToken

        // Both the refreshed token and the cached one were null, or authRepository itself is null.
        if (authToken == null) {
            exportResultMessage.value = translate(lang, "errorCouldNotGetAuthToken")
            isExportingZip.value = false
            return
        }

        // Load photos for selected Wohnungen
        val photosResult = fetchPhotosForWohnungen(
            projectId = projectId,
            wohnungIds = selectedWohnungIds.value,
            assignments = filteredAssignments,
            teams = mergedTeams,
            idToken = authToken
        )

        // onFailure is inline, so this return leaves execute itself, and no package is built after
        // a failed fetch.
        photosResult.onFailure { e ->
            exportResultMessage.value = e.message ?: translate(lang, "importData.errorCouldNotLoadUploads")
            isExportingZip.value = false
            return
        }

        // Cannot throw here, because the failure case has already returned.
        val photosByAppointment = photosResult.getOrThrow()

        // Build export package
        val exportPackage = buildExportPackage(
            projectSheetName = result.project.sheetName,
            projectId = projectId,
            wohnungen = result.wohnungen,
            wohnungIds = selectedWohnungIds.value,
            assignments = filteredAssignments,
            teams = mergedTeams,
            positionen = result.positionen,
            photosById = photosByAppointment,
            includeTeamInFileNames = appendTeamTag,
            contentKind = contentKind
        )

        // An empty package is reported as "no content for selection" rather than written as an
        // empty ZIP.
        if (exportPackage.entries.isEmpty()) {
            exportResultMessage.value = translate(lang, "importData.exportNoContentForSelection")
            isExportingZip.value = false
            return
        }

        // Switches the bar to determinate just before onProgress starts reporting current and
        // total, with a label per step.
        exportIndeterminate.value = false

        // Export ZIP file
        val zipResult = exportProjectUploadsZip(
            projectSheetName = result.project.sheetName,
            entries = exportPackage.entries,
            indexRows = exportPackage.indexRows,
            firebaseIdToken = authToken,
            onProgress = { current, total, label ->
                exportCurrent.value = current
                exportTotal.value = total
                exportProgressLabel.value = label
            }
        )

        zipResult.onSuccess { outputPath ->
            exportResultMessage.value = translate(lang, "importData.exportSavedPath", outputPath)
        }

        zipResult.onFailure { error ->
            exportResultMessage.value = when {
                // The exact message "Save cancelled" is shown as a cancellation, not as an error.
                error.message == "Save cancelled" -> translate(lang, "importData.exportCancelled")
                // For example, a wrapped exception with no message of its own shows its cause's
                // message, and the generic text is used only if that is also null.
                error.message == null -> error.cause?.message ?: translate(lang, "importData.exportFailed")
                else -> error.message
            }
        }

        // Runs after either outcome, so the busy flag is cleared on success and on failure.
        isExportingZip.value = false
    }
}
