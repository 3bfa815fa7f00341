/*
 * Archives one project on the server, then marks it archived locally and reloads the home screen
 * data. It needs an ID token first, and it drives isArchiving and archiveError, which the caller's
 * UI reads. On success it clears projectToArchive and calls hydrateHome with forceRefresh, so
 * uploads, teams and saved projects are fetched again with the change. On failure local state
 * stays as it was and the error message is shown.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState

import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.setProjectArchiveState
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.archiveProjectOnFirebase
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.notifications.ProjectUploadStats

internal suspend fun archiveProject(
    authRepository: AuthRepository?,
    language: AppLanguage,
    project: Project,
    archiveError: MutableState<String?>,
    isArchiving: MutableState<Boolean>,
    projectToArchive: MutableState<Project?>,
    isCheckingUploads: MutableState<Boolean>,
    uploadCheckError: MutableState<String?>,
    cloudSyncedProjectIds: MutableState<Set<Long>>,
    teams: MutableState<List<Team>>,
    projectUploadStats: MutableState<Map<Long, ProjectUploadStats>>,
    newTeamUploads: MutableState<List<NewTeamUpload>>,
    savedProjects: MutableState<List<Project>>,
) {
    // Without a repository it returns silently, setting neither an error nor isArchiving.
    val repo = authRepository ?: return
    // A refreshed token is preferred, and the cached user token is used only when refresh yields
    // null.
    val idToken = repo.refreshIdToken() ?: repo.currentUser.value?.idToken
    if (idToken == null) {
        archiveError.value = translate(language, "errorCouldNotGetAuthToken")
        return
    }
    // Raised only after a token exists, so the early returns above never leave it stuck at true.
    isArchiving.value = true
    archiveError.value = null

    val archivedAtResult = archiveProjectOnFirebase(project.id, idToken)
    if (archivedAtResult.isSuccess) {
        val archivedAt = archivedAtResult.getOrThrow()
        // The server's returned timestamp is stored, so the local archivedAt matches the server's.
        setProjectArchiveState(
            projectId = project.id,
            archived = true,
            archivedAt = archivedAt,
        )
        projectToArchive.value = null
        hydrateHome(
            authRepository = repo,
            isCheckingUploads = isCheckingUploads,
            uploadCheckError = uploadCheckError,
            cloudSyncedProjectIds = cloudSyncedProjectIds,
            teams = teams,
            projectUploadStats = projectUploadStats,
            newTeamUploads = newTeamUploads,
            language = language,
            savedProjects = savedProjects,
            forceRefresh = true,
        )
    }
    // A successful Result has no exception, so this runs only on failure; a null message falls
    // back to translated text.
    archivedAtResult.exceptionOrNull()?.let { error ->
        archiveError.value = error.message ?: translate(language, "errorArchiveFailed")
    }
    isArchiving.value = false
}
