/*
 * Deletes a project from the cloud when the options ask for it, then optionally from local
 * storage, reporting progress and errors through state the dialog observes. Cloud deletion gates
 * the rest: no sign-in, no token or a failed cloud call stops before local deletion and onDeleted.
 * The finally block clears isDeleting on every exit, early returns included.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.deleteProject
import de.norvivio.bauleiter.firestore.ProjectDeleteOptions
import de.norvivio.bauleiter.firestore.deleteProjectFromFirebase
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate

internal suspend fun deleteProjectWithCloud(
  cloudOptions: ProjectDeleteOptions,
  authRepository: AuthRepository?,
  language: AppLanguage,
  project: Project,
  onDeleted: () -> Unit,
  isDeleting: MutableState<Boolean>,
  deleteError: MutableState<String?>,
  deleteLocal: MutableState<Boolean>
) {
    isDeleting.value = true
    deleteError.value = null
    try {
      var cloudOk = true
      if (cloudOptions.hasCloudDelete()) {
        if (authRepository == null) {
          deleteError.value = translate(language, "projectDelete.errorSignInRequiredCloud")
          return
        }
        // A refreshed token is preferred, with the cached user token as fallback; deletion stops
        // only when both are null.
        val idToken = authRepository.refreshIdToken() ?: authRepository.currentUser.value?.idToken
        if (idToken == null) {
          deleteError.value = translate(language, "projectDelete.errorAuthTokenCloudUnchanged")
          return
        }
        val cloudResult = deleteProjectFromFirebase(project.id.toString(), idToken, cloudOptions)
        cloudOk = cloudResult.isSuccess
        if (cloudResult.isFailure) {
          val failure = cloudResult.exceptionOrNull()
          deleteError.value = failure?.message
            ?: translate(language, "projectDelete.errorFirebaseCleanupFailed")
        }
      }
      // cloudOk stays true when no cloud delete was requested, so local steps still run.
      if (!cloudOk) return
      if (deleteLocal.value) {
        deleteProject(project.id)
      }
      // This runs after cloud success whether or not local files were removed.
      onDeleted()
    } catch (exception: Exception) {
      deleteError.value = exception.message ?: translate(language, "projectDelete.errorDeleteFailed")
    } finally {
      isDeleting.value = false
    }
}
