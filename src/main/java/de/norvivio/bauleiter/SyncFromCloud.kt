/*
 * Replaces the local projects with the user's cloud projects and reports progress through two
 * Compose states. An id token is needed first, and without one only an error status is set. After
 * a successful download, local projects missing from the cloud are deleted, and each cloud project
 * is rewritten locally with its appointments. The status then shows either the project count or
 * the failure message.
 */
package de.norvivio.bauleiter

import androidx.compose.runtime.MutableState

import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.deleteProject
import de.norvivio.bauleiter.excel.loadProjects
import de.norvivio.bauleiter.excel.persistBauleiterData
import de.norvivio.bauleiter.excel.saveAppointment
import de.norvivio.bauleiter.firestore.loadBauleiterProjectsFromCloud
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate

internal suspend fun syncFromCloud(
    authRepository: AuthRepository,
    language: AppLanguage,
    syncFromCloudStatus: MutableState<String?>,
    isSyncingFromCloud: MutableState<Boolean>,
) {
    // A freshly refreshed token is preferred, and the cached user's token is used only when the
    // refresh yields null.
    val idToken = authRepository.refreshIdToken() ?: authRepository.currentUser.value?.idToken
    if (idToken == null) {
        syncFromCloudStatus.value = translate(language, "errorCouldNotGetAuthToken")
        return
    }
    isSyncingFromCloud.value = true
    syncFromCloudStatus.value = translate(language, "syncFromCloudInProgress")
    loadBauleiterProjectsFromCloud(idToken)
        .onSuccess { cloudProjects ->
            val localProjects = loadProjects()
            val localIds = localProjects.map { it.id }.toSet()
            val cloudIds = cloudProjects.map { it.project.id }.toSet()
            // Local projects that no longer exist in the cloud are removed
            val toDelete = localIds - cloudIds
            for (projectId in toDelete) {
                deleteProject(projectId)
            }
            // Every cloud project replaces its local copy
            for (cloudProject in cloudProjects) {
                // Example with local ids {1,2} and cloud ids {2,3}: 1 was deleted above, 2 is
                // deleted here and rewritten, and 3 is only written.
                if (localIds.contains(cloudProject.project.id)) {
                    deleteProject(cloudProject.project.id)
                }
                persistBauleiterData(cloudProject.result)
                for (appointment in cloudProject.appointments) {
                    saveAppointment(cloudProject.project.id, appointment)
                }
            }
            syncFromCloudStatus.value = translate(language, "syncFromCloudSuccess", cloudProjects.size)
        }
        .onFailure { throwable ->
            syncFromCloudStatus.value = translate(language, "syncFromCloudFailed", throwable.message ?: "")
        }
    // This runs after either branch, so the busy flag clears both on success and on a reported
    // failure.
    isSyncingFromCloud.value = false
}
