/*
 * Refreshes the home screen's remote panels by passing every state holder, the language and the
 * saved projects to hydrateHome. The holders are passed through unchanged, so any update
 * hydrateHome makes reaches the caller's state directly.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.notifications.ProjectUploadStats

/** Aktualisiert Home-spezifische Remote-Panels. */
internal suspend fun homeScreenSectionHydrate(
    authRepository: AuthRepository?,
    isCheckingUploads: MutableState<Boolean>,
    uploadCheckError: MutableState<String?>,
    cloudSyncedProjectIds: MutableState<Set<Long>>,
    teams: MutableState<List<Team>>,
    projectUploadStats: MutableState<Map<Long, ProjectUploadStats>>,
    newTeamUploads: MutableState<List<NewTeamUpload>>,
    language: AppLanguage,
    savedProjects: MutableState<List<Project>>,
) {
    // lokaleProjektdatenAnheften is fixed to true here, the same value
    // homeScreenUploadsPanelHydrate passes, so both entry points call hydrateHome with identical
    // arguments.
    hydrateHome(
        authRepository = authRepository,
        isCheckingUploads = isCheckingUploads,
        uploadCheckError = uploadCheckError,
        cloudSyncedProjectIds = cloudSyncedProjectIds,
        teams = teams,
        projectUploadStats = projectUploadStats,
        newTeamUploads = newTeamUploads,
        language = language,
        savedProjects = savedProjects,
        lokaleProjektdatenAnheften = true,
    )
}
