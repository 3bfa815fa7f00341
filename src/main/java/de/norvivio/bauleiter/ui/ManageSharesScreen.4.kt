package de.norvivio.bauleiter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Confirm and cancel buttons of the revoke and delete dialogs and the body of the revoke dialog.
@Composable
internal fun revokeConfirmButton(
    scope: CoroutineScope,
    authRepository: AuthRepository,
    language: AppLanguage,
    share: ProjectShareSummary,
    revokeErrorState: MutableState<String?>,
    revokingState: MutableState<Boolean>,
    sharesState: MutableState<List<ProjectShareSummary>>,
    shareToRevokeState: MutableState<ProjectShareSummary?>,
) {
    // Rebuilt only when scope, repository, language or share change. The state holders are
    // captured as first passed, so they are expected to stay the same instances.
    val onClick: () -> Unit =
        remember(scope, authRepository, language, share) {
            {
                // The revoke runs in the caller's scope, so cancelling that scope also cancels the
                // request.
                scope.launch {
                    revokeShare(
                        authRepository = authRepository,
                        language = language,
                        share = share,
                        revokeErrorState = revokeErrorState,
                        revokingState = revokingState,
                        sharesState = sharesState,
                        shareToRevokeState = shareToRevokeState,
                    )
                }
            }
        }
    // Disabled while a revoke is running, so a second tap cannot start a duplicate request.
    // Reading the state here recomposes the button when it flips.
    TextButton(
        onClick = onClick,
        enabled = !revokingState.value,
    ) {
        Text(tr("manageShares.revoke"))
    }
}

@Composable
internal fun revokeCancelButton(
    shareToRevokeState: MutableState<ProjectShareSummary?>,
    revokingState: MutableState<Boolean>,
) {
    val onClick: () -> Unit =
        remember {
            { shareToRevokeState.value = null }
        }
    // Cancel is also locked while revoking, so the pending share cannot be cleared mid-request.
    TextButton(onClick = onClick, enabled = !revokingState.value) {
        Text(tr("common.cancel"))
    }
}

@Composable
internal fun revokeDialogContent(
    share: ProjectShareSummary,
    revokeErrorState: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val recipientDisplay =
            share.recipientLabel.ifBlank {
                tr("manageShares.revokeBodyFallbackClient")
            }
        Text(tr("manageShares.revokeBody", recipientDisplay))
        // A null error shows no error line. A message is shown under the body in the error colour.
        revokeErrorState.value?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun deleteConfirmButton(
    scope: CoroutineScope,
    authRepository: AuthRepository,
    language: AppLanguage,
    share: ProjectShareSummary,
    deleteErrorState: MutableState<String?>,
    deletingState: MutableState<Boolean>,
    sharesState: MutableState<List<ProjectShareSummary>>,
    shareToDeleteState: MutableState<ProjectShareSummary?>,
) {
    val onClick: () -> Unit =
        remember(scope, authRepository, language, share) {
            {
                scope.launch {
                    deleteShare(
                        authRepository = authRepository,
                        language = language,
                        share = share,
                        deleteErrorState = deleteErrorState,
                        deletingState = deletingState,
                        sharesState = sharesState,
                        shareToDeleteState = shareToDeleteState,
                    )
                }
            }
        }
    // Same guard as revoke: no second delete while one is running.
    TextButton(
        onClick = onClick,
        enabled = !deletingState.value,
    ) {
        Text(tr("manageShares.deleteConfirm"))
    }
}

@Composable
internal fun deleteCancelButton(
    shareToDeleteState: MutableState<ProjectShareSummary?>,
    deletingState: MutableState<Boolean>,
) {
    val onClick: () -> Unit =
        remember {
            { shareToDeleteState.value = null }
        }
    // Cancel stays locked until the delete finishes.
    TextButton(onClick = onClick, enabled = !deletingState.value) {
        Text(tr("common.cancel"))
    }
}
