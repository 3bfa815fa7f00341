/*
 * Deletes one project share on the server and mirrors the result into Compose state. A null
 * repository returns with no state change, and a missing token sets a translated error. Success
 * removes the share and clears the pending selection, while failure stores the server message or a
 * translated fallback. isDeleting is true only around the network call.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState

import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.firestore.deleteProjectShare
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate

internal suspend fun manageSharesDelete(
    authRepository: AuthRepository?,
    language: AppLanguage,
    share: ProjectShareSummary,
    deleteError: MutableState<String?>,
    isDeleting: MutableState<Boolean>,
    shares: MutableState<List<ProjectShareSummary>>,
    shareToDelete: MutableState<ProjectShareSummary?>,
) {
    val auth = authRepository ?: return
    // Fall back to the cached token when refreshing yields none
    val token = auth.refreshIdToken() ?: auth.currentUser.value?.idToken ?: run {
        deleteError.value = translate(language, "errorCouldNotGetAuthToken")
        return
    }
    isDeleting.value = true
    deleteError.value = null
    deleteProjectShare(token, share.shareId)
        .onSuccess {
            // Filtering by shareId drops every entry with that id. Shares A, B and C become A and
            // C when B is deleted.
            shares.value = shares.value.filter { it.shareId != share.shareId }
            shareToDelete.value = null
        }
        .onFailure { deleteError.value = it.message ?: translate(language, "manageShares.errorDeleteFailed") }
    isDeleting.value = false
}
