package de.norvivio.bauleiter.ui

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
  /**
   * Unlike the other actions, this is a suspend invoke rather than a () -> Unit, so the calling
   * coroutine waits for refreshProjects to finish.
   */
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
