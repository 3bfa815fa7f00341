package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.saveAppointment
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.saveBauleiterProjectToCloud
import de.norvivio.bauleiter.firestore.syncProjectDataToFirebase
import de.norvivio.bauleiter.i18n.LanguagePreferences
import de.norvivio.bauleiter.i18n.translate

/**
 * Saves [newAssignments] locally and puts them into [assignments] (replacing those with the same
 * team, Wohnung and date), then syncs them for the teams and saves the whole project to the cloud.
 */
internal suspend fun importDataSync(
    newAssignments: List<AppointmentAssignment>,
    authRepository: AuthRepository?,
    projectId: Long,
    syncMessage: MutableState<String?>,
    result: ExcelReadResult,
    isSyncing: MutableState<Boolean>,
    teams: List<Team>,
    assignments: MutableState<List<AppointmentAssignment>>
) {
    // Assignments are saved locally first, so they persist even without a repository or token.
    newAssignments.forEach { saveAppointment(projectId, it) }
    // In the list before the full cloud save below, which writes assignments.value.
    assignments.value = assignments.value.filterNot { old ->
        newAssignments.any { it.teamEmail == old.teamEmail && it.wohnungId == old.wohnungId && it.dateMillis == old.dateMillis }
    } + newAssignments
    syncMessage.value = null

    val repository = authRepository ?: return
    // A null refreshed token falls back to the cached user token; with neither, the function
    // returns before the syncing flag is ever set.
    val idToken = repository.refreshIdToken() ?: repository.currentUser.value?.idToken ?: return

    isSyncing.value = true
    try {
        // Only sync assigned Wohnungen and their Positionen
        val assignedWohnungIds = newAssignments.map { it.wohnungId }.toSet()
        val syncWohnungen = result.wohnungen.filter { it.id in assignedWohnungIds }
        val syncPositionen = result.positionen.filter { it.wohnungId in assignedWohnungIds }

        // Team lookup matches emails trimmed and case-insensitively.
        val syncResult = syncProjectDataToFirebase(
            project = result.project,
            wohnungen = syncWohnungen,
            positionen = syncPositionen,
            assignments = newAssignments,
            idToken = idToken,
            lookupFirebaseTeamId = { email ->
                teams.find { it.email.trim().equals(email.trim(), ignoreCase = true) }?.id
            }
        )
        // On failure the exception's own message is shown; the translated fallback is used only
        // when that message is null.
        syncMessage.value = syncResult.fold(
            onSuccess = { translate(LanguagePreferences.load(), "importData.syncedToFirebase") },
            onFailure = { exc ->
                exc.message ?: translate(LanguagePreferences.load(), "importData.syncFailed")
            }
        )
        // Also save the full project data to the cloud
        saveBauleiterProjectToCloud(
            project = result.project,
            wohnungen = result.wohnungen,
            positionen = result.positionen,
            assignments = assignments.value,
            idToken = idToken
        )
    } finally {
        // The flag is reset even when a sync call throws.
        isSyncing.value = false
    }
}
