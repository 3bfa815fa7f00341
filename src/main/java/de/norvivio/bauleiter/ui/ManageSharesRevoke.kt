/*
 * Revokes one project share on the server, with the same token fallback and error handling as
 * deletion. A null repository returns silently, and a missing token sets a translated error.
 * isRevoking is true only while the network call runs, and the revoke error is cleared before it
 * starts.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState

import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.firestore.revokeProjectShare
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate

internal suspend fun manageSharesRevoke(
    authRepository: AuthRepository?,
    language: AppLanguage,
    share: ProjectShareSummary,
    revokeError: MutableState<String?>,
    isRevoking: MutableState<Boolean>,
    shares: MutableState<List<ProjectShareSummary>>,
    shareToRevoke: MutableState<ProjectShareSummary?>,
) {
    val auth = authRepository ?: return
    // Fall back to the cached token when refreshing yields none
    val token = auth.refreshIdToken() ?: auth.currentUser.value?.idToken ?: run {
        revokeError.value = translate(language, "errorCouldNotGetAuthToken")
        return
    }
    isRevoking.value = true
    revokeError.value = null
    revokeProjectShare(token, share.shareId)
        .onSuccess {
            // The share is marked rather than removed. Revoking B in the list A, B keeps both
            // entries, and B becomes a copy with revoked = true.
            shares.value = shares.value.map { if (it.shareId == share.shareId) it.copy(revoked = true) else it }
            shareToRevoke.value = null
        }
        .onFailure { revokeError.value = it.message ?: translate(language, "manageShares.errorRevokeFailed") }
    isRevoking.value = false
}
