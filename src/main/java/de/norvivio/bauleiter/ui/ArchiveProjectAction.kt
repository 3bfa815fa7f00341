/*
 * Archives one project. It gets an ID token, calls the remote archive, and on success stores the
 * returned archive time locally, clears the pending-archive target and reloads the list through
 * refreshProjects. Token and remote failures go to archiveError.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.setProjectArchiveState
import de.norvivio.bauleiter.firestore.archiveProjectOnFirebase
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.notifications.ProjectUploadStats

/**
 * Archives the selected project remotely, stores the archive state locally and then refreshes the project library.
 */
internal class ArchiveProjectAction(
  private val authRepository: AuthRepository?,
  private val language: AppLanguage,
  private val project: Project,
  private val archiveError: MutableState<String?>,
  private val isArchiving: MutableState<Boolean>,
  private val projectToArchive: MutableState<Project?>,
  private val isLoadingStats: MutableState<Boolean>,
  private val cloudSyncedProjectIds: MutableState<Set<Long>>,
  private val projectUploadStats: MutableState<Map<Long, ProjectUploadStats>>,
  private val savedProjects: MutableState<List<Project>>,
) {
  suspend operator fun invoke() {
    val auth = authRepository ?: return
    // A refreshed token is preferred and the cached user token is the fallback. The error path
    // runs only when both are null.
    val token = auth.refreshIdToken() ?: auth.currentUser.value?.idToken
    if (token == null) {
      archiveError.value = translate(language, "errorCouldNotGetAuthToken")
      return
    }
    // This is set only once a token exists, so a missing token never leaves the busy flag on.
    // Clearing archiveError drops any message from an earlier attempt.
    isArchiving.value = true
    archiveError.value = null

    val result = archiveProjectOnFirebase(project.id, token)
    if (result.isSuccess) {
      val archivedAt = result.getOrThrow()
      setProjectArchiveState(project.id, true, archivedAt)
      projectToArchive.value = null
      refreshProjects(
        authRepository,
        isLoadingStats,
        cloudSyncedProjectIds,
        projectUploadStats,
        savedProjects,
      )
    }
    val e = result.exceptionOrNull()
    if (e != null) {
      archiveError.value = e.message ?: translate(language, "errorArchiveFailed")
    }

    // The flag is cleared after refreshProjects returns, so the busy state also covers the list
    // reload.
    isArchiving.value = false
  }
}
