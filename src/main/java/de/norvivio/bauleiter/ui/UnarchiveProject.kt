package de.norvivio.bauleiter.ui

import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.setProjectArchiveState
import de.norvivio.bauleiter.firestore.unarchiveProjectOnFirebase
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate

/**
 * Unarchives the project in the cloud, so teams see its appointments again, then locally. On
 * failure nothing changes locally and [setError] gets the reason.
 */
internal suspend fun unarchiveProject(
    authRepository: AuthRepository?,
    language: AppLanguage,
    projectId: Long,
    setError: (String?) -> Unit,
    setBusy: (Boolean) -> Unit,
    onSuccess: () -> Unit,
) {
    val token = authRepository?.let { it.refreshIdToken() ?: it.currentUser.value?.idToken }
    if (token == null) {
        setError(translate(language, "errorCouldNotGetAuthToken"))
        return
    }
    setBusy(true)
    setError(null)
    unarchiveProjectOnFirebase(projectId, token)
        .onSuccess {
            setProjectArchiveState(projectId, false, null)
            onSuccess()
        }
        .onFailure { setError(it.message ?: translate(language, "errorUnarchiveFailed")) }
    setBusy(false)
}
