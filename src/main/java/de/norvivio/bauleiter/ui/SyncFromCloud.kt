package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.deleteProject
import de.norvivio.bauleiter.excel.persistBauleiterData
import de.norvivio.bauleiter.excel.saveAppointment
import de.norvivio.bauleiter.firestore.loadBauleiterProjectsFromCloud
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.notifications.ProjectUploadStats

/**
 * Reads all projects from the authenticated user's cloud account and
 * replaces the local projects with the cloud data.
 *
 * Steps:
 *  1. Obtain a fresh ID token, falling back to the current user's token.
 *  2. Download all projects from the cloud.
 *  3. Delete every project that does not exist in the cloud (orphaned local data).
 *  4. For each cloud project:
 *     - if it also exists locally: overwrite it (deleteProject + re-import).
 *     - if it does not exist locally: create it (re-import only).
 *  5. Refresh the in-memory project list.
 *
 * Does nothing when no [AuthRepository] is available.
 */
suspend fun syncFromCloud(
    authRepository: AuthRepository?,
    language: AppLanguage,
    syncMessage: MutableState<String?>,
    isSyncing: MutableState<Boolean>,
    savedProjects: MutableState<List<Project>>,
    isLoadingStats: MutableState<Boolean>,
    cloudSyncedProjectIds: MutableState<Set<Long>>,
    projectUploadStats: MutableState<Map<Long, ProjectUploadStats>>,
) {
    if (authRepository == null) return

    val idToken = authRepository.refreshIdToken()
        ?: authRepository.currentUser.value?.idToken
        ?: run {
            syncMessage.value = translate(language, "errorCouldNotGetAuthToken")
            // Returns before isSyncing is set, so there is no flag to reset.
            return
        }

    isSyncing.value = true
    syncMessage.value = translate(language, "syncFromCloudInProgress")

    val cloudResult = loadBauleiterProjectsFromCloud(idToken)
    // Nothing local has been deleted yet, so returning here leaves every local project as it was.
    if (cloudResult.isFailure) {
        syncMessage.value =
            translate(language, "syncFailed", cloudResult.exceptionOrNull()?.message ?: "")
        isSyncing.value = false
        return
    }

    val cloudProjects = cloudResult.getOrThrow()
    val localProjects = savedProjects.value
    // Built before any deletion, so it still says which cloud projects also had a local copy.
    val localIds = localProjects.map { it.id }.toSet()
    val cloudIds = cloudProjects.map { it.project.id }.toSet()

    // Remove local projects that no longer exist in the cloud
    val orphanedIds = localIds - cloudIds
    // A successful download with no projects makes every local project an orphan, so all of them
    // are deleted here.
    orphanedIds.forEach { id -> deleteProject(id) }

    // Overwrite local with cloud data for every cloud project
    cloudProjects.forEach { cloudProject ->
        if (cloudProject.project.id in localIds) {
            // Only projects that existed locally are deleted; new cloud projects go straight to
            // import.
            deleteProject(cloudProject.project.id)
        }
        persistBauleiterData(cloudProject.result)
        cloudProject.appointments.forEach { appointment ->
            saveAppointment(cloudProject.project.id, appointment)
        }
    }

    // Counts downloaded projects, not changes: 3 cloud projects and 2 deleted orphans still report
    // 3.
    syncMessage.value =
        translate(language, "syncSuccessProjects", cloudProjects.size)
    refreshProjects(
        authRepository,
        isLoadingStats,
        cloudSyncedProjectIds,
        projectUploadStats,
        savedProjects,
    )
    isSyncing.value = false
}
