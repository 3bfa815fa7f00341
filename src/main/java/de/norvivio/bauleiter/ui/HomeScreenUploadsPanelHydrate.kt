/*
 * Refreshes the uploads panel by forwarding all its state holders, the language and the saved
 * projects to hydrateHome.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.notifications.ProjectUploadStats

/**
 * The parameter list matches homeScreenSectionHydrate exactly, so callers can pass the same states
 * to either function.
 */
internal suspend fun homeScreenUploadsPanelHydrate(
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
    // lokaleProjektdatenAnheften is passed as true, so this call differs in no argument from the
    // one in homeScreenSectionHydrate.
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
