package de.norvivio.bauleiter.ui

import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.loadProjects
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.firestore.fetchCloudSyncedProjectIds
import de.norvivio.bauleiter.firestore.listProjectShares
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate

// Refreshes the id token, then reloads the local projects, the cloud-synced project ids and the
// project shares (newest first), reporting a load error when the token or the shares can't be fetched.
internal suspend fun refreshShares(
    authRepository: AuthRepository?,
    language: AppLanguage,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    projects: androidx.compose.runtime.MutableState<List<Project>>,
    cloudSyncedProjectIds: androidx.compose.runtime.MutableState<Set<Long>>,
    shares: androidx.compose.runtime.MutableState<List<ProjectShareSummary>>,
) {
    // Without a repository only the loading flag is cleared. The lists keep their values.
    if (authRepository == null) {
        isLoading.value = false
        return
    }
    // If the refresh yields null, the cached token of the current user is used instead.
    val idToken = authRepository.refreshIdToken() ?: authRepository.currentUser.value?.idToken
    if (idToken == null) {
        loadError.value = translate(language, "errorCouldNotGetAuthToken")
        isLoading.value = false
        return
    }
    isLoading.value = true
    loadError.value = null
    projects.value = loadProjects()
    // A failure here is ignored: the previous set stays and no load error is shown.
    fetchCloudSyncedProjectIds(idToken).onSuccess { cloudSyncedProjectIds.value = it }
    // On failure the previous shares are kept. The exception message takes precedence over the
    // translated fallback.
    listProjectShares(idToken)
        .onSuccess { list -> shares.value = list.sortedByDescending { summary -> summary.createdAt } }
        .onFailure { e -> loadError.value = e.message ?: translate(language, "manageShares.errorLoadFailed") }
    isLoading.value = false
}
