/*
 * Reloads the project list and, with a token, the cloud-synced ids, the cloud archive flags and
 * the upload stats. It then writes all results to the shared states. The class only wraps
 * refreshProjects, which ArchiveProjectAction also calls directly.
 */
package de.norvivio.bauleiter.ui

import de.norvivio.bauleiter.excel.loadProjects
import de.norvivio.bauleiter.excel.reconcileLocalArchiveFlags
import de.norvivio.bauleiter.firestore.fetchCloudSyncedProjectIds
import de.norvivio.bauleiter.firestore.fetchFirestoreProjectArchiveStatus
import de.norvivio.bauleiter.firestore.listTeams
import de.norvivio.bauleiter.notifications.loadProjectUploadStats
import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.notifications.ProjectUploadStats

/**
 * Runs the project screen refresh in one coroutine invocation.
 */
internal class ProjectsRefreshAction(
  private val authRepository: AuthRepository?,
  private val isLoadingStats: MutableState<Boolean>,
  private val cloudSyncedProjectIds: MutableState<Set<Long>>,
  private val projectUploadStats: MutableState<Map<Long, ProjectUploadStats>>,
  private val savedProjects: MutableState<List<Project>>,
) {
  suspend operator fun invoke() {
    refreshProjects(
      authRepository,
      isLoadingStats,
      cloudSyncedProjectIds,
      projectUploadStats,
      savedProjects,
    )
  }
}

internal suspend fun refreshProjects(
  authRepository: AuthRepository?,
  isLoadingStats: MutableState<Boolean>,
  cloudSyncedProjectIds: MutableState<Set<Long>>,
  projectUploadStats: MutableState<Map<Long, ProjectUploadStats>>,
  savedProjects: MutableState<List<Project>>,
) {
  isLoadingStats.value = true
  val token = authRepository?.let { it.refreshIdToken() ?: it.currentUser.value?.idToken }

  var nextProjects = loadProjects()
  // Starting from the current values means a failed or skipped fetch keeps what is already shown
  // instead of clearing it.
  var nextCloudIds = cloudSyncedProjectIds.value
  var nextStats = projectUploadStats.value

  // Without a repository or token, only the locally loaded list changes, and the cloud ids and
  // stats keep their old values.
  if (authRepository != null && token != null) {
    fetchCloudSyncedProjectIds(token).onSuccess { nextCloudIds = it }
    // Archive flags from Firestore are written into local storage first and the list is
    // reloaded, so the archived flag follows the cloud.
    val statusResult = fetchFirestoreProjectArchiveStatus(token)
    if (statusResult.isSuccess) {
      reconcileLocalArchiveFlags(statusResult.getOrThrow())
      nextProjects = loadProjects()
    }
    // With no projects, the stats are emptied and the team and stats requests are skipped.
    if (nextProjects.isEmpty()) {
      nextStats = emptyMap()
    } else {
      // A failed team lookup falls back to an empty list instead of stopping the stats load.
      val teams = listTeams(token, authRepository.currentUser.value?.uid).getOrElse { emptyList() }
      loadProjectUploadStats(nextProjects, teams, token).onSuccess { nextStats = it }
    }
  }

  // The states are assigned only after every fetch has finished, so intermediate values never
  // reach them.
  savedProjects.value = nextProjects
  cloudSyncedProjectIds.value = nextCloudIds
  projectUploadStats.value = nextStats
  isLoadingStats.value = false
}
