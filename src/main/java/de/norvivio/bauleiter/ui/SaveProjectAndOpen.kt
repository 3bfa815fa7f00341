package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.firestore.saveBauleiterProjectToCloud
import de.norvivio.bauleiter.notifications.ProjectUploadStats

/**
 * Every path calls onOpenProject exactly once, last.
 */
internal suspend fun saveProjectAndOpen(
    authRepository: AuthRepository?,
    onOpenProject: (ExcelReadResult) -> Unit,
    readResult: ExcelReadResult,
    cloudSyncedProjectIds: MutableState<Set<Long>>,
    isLoadingStats: MutableState<Boolean>,
    projectUploadStats: MutableState<Map<Long, ProjectUploadStats>>,
    savedProjects: MutableState<List<Project>>,
) {
    if (authRepository == null) {
        onOpenProject(readResult)
        return
    }

    // A fresh token is tried first; the cached user token is the fallback.
    val idToken = authRepository.refreshIdToken()
        ?: authRepository.currentUser.value?.idToken
    if (idToken == null) {
        // Kein Token → Projekt direkt öffnen ohne Cloud-Save
        onOpenProject(readResult)
        return
    }

    val saveResult = saveBauleiterProjectToCloud(
        project = readResult.project,
        wohnungen = readResult.wohnungen,
        positionen = readResult.positionen,
        assignments = emptyList(),
        idToken = idToken,
    )

    // A failed save does not stop opening the project; it only leaves the ID out of the synced
    // set.
    if (saveResult.isSuccess) {
        cloudSyncedProjectIds.value = cloudSyncedProjectIds.value + readResult.project.id
    }
    // Wolken-Badge + Upload-Info sofort aktualisieren
    refreshProjects(authRepository, isLoadingStats, cloudSyncedProjectIds, projectUploadStats, savedProjects)

    // Navigation: direkt zum neuen Projekt
    onOpenProject(readResult)
}
