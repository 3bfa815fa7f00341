/*
 * Checks a project-share form held in Compose state and creates the share. It writes the outcome
 * back into that same state. It gets an auth token, stops at the first failed check with a
 * translated errorMessage, and otherwise sets isCreating around the createProjectShare call. A
 * successful call fills createdShare, and a failure fills errorMessage.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.firestore.ProjectShareCreated
import de.norvivio.bauleiter.firestore.createProjectShare
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.util.currentTimeMillis

@Suppress("LongParameterList")
internal suspend fun submitProjectShare(
    authRepository: AuthRepository?,
    language: AppLanguage,
    errorMessage: MutableState<String?>,
    recipientLabel: MutableState<String>,
    selectedIds: MutableState<Set<Long>>,
    isCreating: MutableState<Boolean>,
    expiryOption: MutableState<ShareExpiryOption>,
    recipientEmail: MutableState<String>,
    shareLabel: MutableState<String>,
    includePhotos: MutableState<Boolean>,
    includePdfs: MutableState<Boolean>,
    createdShare: MutableState<ProjectShareCreated?>,
) {
    // Without a repository the function returns silently: no error message is set and isCreating
    // is left unchanged.
    val auth = authRepository ?: return
    // Fall back to the cached token when a refresh yields none.
    val token = auth.refreshIdToken() ?: auth.currentUser.value?.idToken
    // Checks run in this order: token, recipient name, project selection. Only the first failure's
    // message is shown.
    if (token == null) {
        errorMessage.value = translate(language, "errorCouldNotGetAuthToken")
        return
    }
    if (recipientLabel.value.isBlank()) {
        errorMessage.value = translate(language, "share.errorRecipientNameRequired")
        return
    }
    if (selectedIds.value.isEmpty()) {
        errorMessage.value = translate(language, "share.errorSelectAtLeastOneProject")
        return
    }
    isCreating.value = true
    // Clears any earlier message before the request starts.
    errorMessage.value = null
    // Never has no duration, so expiresAt stays null; Days7 gives now plus 604,800,000 ms.
    val expiresAt = expiryOption.value.durationMillis?.let { currentTimeMillis() + it }
    val projectIds = selectedIds.value.toList()
    val result =
        createProjectShare(
            token,
            projectIds,
            recipientLabel.value,
            recipientEmail.value,
            shareLabel.value,
            expiresAt,
            includePhotos.value,
            includePdfs.value,
        )
    result.onSuccess { createdShare.value = it }
    result.onFailure {
        // The failure's own message wins; the translated generic text is used only when that
        // message is null.
        errorMessage.value = it.message ?: translate(language, "share.errorCouldNotCreateShareLink")
    }
    isCreating.value = false
}
