/*
 * Marks team uploads as seen for the saved projects and teams, then empties the new-upload list. A
 * busy flag is raised first and lowered on each early return and after the mark call.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.notifications.markTeamUploadsSeen

internal suspend fun homeScreenUploadsMarkSeen(
    authRepository: AuthRepository?,
    isMarkingUploadsSeen: MutableState<Boolean>,
    savedProjects: MutableState<List<Project>>,
    teams: MutableState<List<Team>>,
    newTeamUploads: MutableState<List<NewTeamUpload>>,
) {
    isMarkingUploadsSeen.value = true
    val tokenProvider = authRepository ?: run {
        isMarkingUploadsSeen.value = false
        return
    }
    // A refreshed token is preferred over the current user's cached one, and with neither the
    // function returns early.
    val idToken = tokenProvider.refreshIdToken() ?: tokenProvider.currentUser.value?.idToken ?: run {
        isMarkingUploadsSeen.value = false
        return
    }
    markTeamUploadsSeen(
        savedProjects.value,
        teams.value,
        idToken,
    )
    // Without a repository or token this point is never reached, so newTeamUploads keeps its
    // entries.
    newTeamUploads.value = emptyList()
    isMarkingUploadsSeen.value = false
}
