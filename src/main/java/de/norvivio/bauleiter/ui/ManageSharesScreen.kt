/*
 * Shows the user's project share links as cards with a status, and lets the user revoke or delete
 * a share or create a new one. ManageSharesScreen owns every piece of state as a remembered
 * MutableState and passes the holders to the helper composables and suspend functions, which write
 * into them to drive recomposition. Data is loaded once through manageSharesLoad when the screen
 * enters composition, and again after the refresh button, after a share is created, or through
 * refreshShares. A non-null shareToRevoke or shareToDelete holder is what opens the matching
 * confirmation dialog, and clearing it closes the dialog. The confirm buttons launch
 * manageSharesRevoke or manageSharesDelete in the screen's coroutine scope.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.loadProjects
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.firestore.fetchCloudSyncedProjectIds
import de.norvivio.bauleiter.firestore.listProjectShares
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.LocalAppLanguage
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.ui.components.GhostButton
import de.norvivio.bauleiter.ui.components.GlassCard
import de.norvivio.bauleiter.ui.components.PrimaryButton
import de.norvivio.bauleiter.ui.components.ScreenTitle
import de.norvivio.bauleiter.ui.components.StatusPillTone
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.util.currentTimeMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Screen listing the share links: loads the shares, shows them and offers
// dialogs to revoke, delete and create a share.
@Composable
fun ManageSharesScreen(authRepository: AuthRepository?) {
    // This scope is tied to the composition, so the reload, create, revoke and delete coroutines
    // launched through it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Read once here and passed down as a plain value, so the suspend helpers can translate their
    // error messages without a composable context.
    val language = LocalAppLanguage.current
    // State holders, shared with the load, revoke, delete and create helpers.
    val shares = remember { mutableStateOf<List<ProjectShareSummary>>(emptyList()) }
    // Starts as true so the first frame shows the spinner, not the empty card, before the
    // LaunchedEffect has run.
    val isLoading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // A non-null value both opens the revoke dialog and names its target. shareToDelete plays the
    // same role for the delete dialog.
    val shareToRevoke = remember { mutableStateOf<ProjectShareSummary?>(null) }
    val shareToDelete = remember { mutableStateOf<ProjectShareSummary?>(null) }
    // While this is true the revoke dialog ignores outside dismissal and disables both of its
    // buttons. isDeleting does the same for the delete dialog.
    val isRevoking = remember { mutableStateOf(false) }
    val isDeleting = remember { mutableStateOf(false) }
    val revokeError = remember { mutableStateOf<String?>(null) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val showCreateDialog = remember { mutableStateOf(false) }
    // Projects known locally and the ids of those that have been synced to the cloud.
    val projects = remember { mutableStateOf<List<Project>>(emptyList()) }
    val cloudSyncedProjectIds = remember { mutableStateOf<Set<Long>>(emptySet()) }

    // The Unit key means the load runs once per entry into composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) {
        manageSharesLoad(authRepository, language, isLoading, loadError, projects, cloudSyncedProjectIds, shares)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
    ) {
        // The actions slot holds the refresh button and the new-share button, which share the same
        // state holders as the initial load.
        ScreenTitle(
            title = tr("manageShares.title"),
            subtitle = tr("manageShares.subtitle"),
            actions = {
                ManageSharesActions(scope, authRepository, language, isLoading, loadError, projects, cloudSyncedProjectIds, shares, showCreateDialog)
            },
        )

        Spacer(Modifier.height(18.dp))

        // The portal URL of a new share is shown only once.
        Text(
            tr("manageShares.portalUrlOneTimeWarning"),
            color = BauleiterColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(14.dp))

        // The branch order sets priority: loading beats an error, and an error beats the list. So
        // while a reload has isLoading set to true, the cards already held are hidden behind the
        // spinner.
        when {
            isLoading.value -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        tr("manageShares.loading"),
                        color = BauleiterColors.textMuted,
                        fontSize = 14.sp,
                    )
                }
            }
            // The holder's value cannot be smart-cast, so the null check above is what makes this
            // assertion hold.
            loadError.value != null -> {
                Text(
                    text = loadError.value!!,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp,
                )
            }
            // Reached only when nothing is loading and no load error is held, so this card means
            // an empty result, not a failure.
            shares.value.isEmpty() -> {
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Column {
                        Text(tr("manageShares.emptyTitle"), color = BauleiterColors.textMuted, fontSize = 14.sp)
                        Text(tr("manageShares.emptyHint"), color = BauleiterColors.textMuted, fontSize = 12.sp)
                    }
                }
            }
            else -> {
                // Every card is followed by a 10dp spacer, including the last one.
                shares.value.forEach { share ->
                    ShareLinkCard(
                        share = share,
                        // An error from an earlier share's dialog is cleared before the next opens.
                        onRevoke = { writeRevokeError(revokeError, null); revokeShare(share, shareToRevoke) },
                        onDelete = { writeDeleteError(deleteError, null); deleteShare(share, shareToDelete) }
                    )
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }

    // The dialog exists only while a target is held, and target is the share captured at the
    // moment it opened.
    shareToRevoke.value?.let { target ->
        AlertDialog(
            onDismissRequest = {
                if (!isRevoking.value) {
                    // Only reachable when no revoke is in flight, so a running request never loses
                    // its dialog or the place to show its error.
                    shareToRevoke.value = null
                    revokeError.value = null
                }
            },
            title = { Text(tr("manageShares.revokeTitle")) },
            text = { revokeDialogContent(target, revokeError) },
            confirmButton = {
                revokeConfirmButton(scope, authRepository, language, target, revokeError, isRevoking, shares, shareToRevoke)
            },
            dismissButton = { revokeCancelButton(shareToRevoke, isRevoking) },
        )
    }

    // Confirmation dialog for deleting a share from the list.
    shareToDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = {
                if (!isDeleting.value) {
                    // As with revoke, outside dismissal is honoured only while no delete is
                    // running, and the stale error is dropped with the target.
                    shareToDelete.value = null
                    deleteError.value = null
                }
            },
            title = { Text(tr("manageShares.deleteTitle")) },
            text = { DeleteShareDialogBody(target, deleteError) },
            confirmButton = {
                deleteConfirmButton(scope, authRepository, language, target, deleteError, isDeleting, shares, shareToDelete)
            },
            dismissButton = { deleteCancelButton(shareToDelete, isDeleting) },
        )
    }

    // The dialog receives the projects and cloud-synced ids from the most recent load. Before the
    // first load finishes, both are empty.
    if (showCreateDialog.value) {
        ProjectShareDialog(
            projects = projects.value,
            cloudSyncedProjectIds = cloudSyncedProjectIds.value,
            authRepository = authRepository,
            onDismiss = { writeShowCreateDialog(showCreateDialog, false) },
            // After creating a link the list is refreshed in the background.
            onCreated = {
                createShareTask(scope, showCreateDialog, authRepository, language, isLoading, loadError, projects, cloudSyncedProjectIds, shares)
            },
        )
    }
}

/**
 * The when has no else branch, so any new ShareLinkStatus value must get a label here before the
 * code compiles.
 */
@Composable
internal fun shareStatusLabel(status: ShareLinkStatus): String =
    when (status) {
        ShareLinkStatus.Active -> tr("manageShares.statusActive")
        ShareLinkStatus.Expired -> tr("manageShares.statusExpired")
        ShareLinkStatus.Revoked -> tr("manageShares.statusRevoked")
    }

// Revocation wins over expiry; a share without an expiry date never expires.
internal fun shareStatus(
    share: ProjectShareSummary,
    now: Long = currentTimeMillis(),
): ShareLinkStatus =
    when {
        // Revoked is checked first, so a share that is both revoked and past its expiry shows as
        // Revoked.
        share.revoked -> ShareLinkStatus.Revoked
        // The comparison is strict. With expiresAt = 1000, a now of 1000 still gives Active and a
        // now of 1001 gives Expired.
        share.expiresAt != null && now > share.expiresAt -> ShareLinkStatus.Expired
        else -> ShareLinkStatus.Active
    }

/**
 * Maps each status to the pill colour tone: Active to Success, Expired to Warning, and Revoked to
 * Neutral.
 */
internal fun shareStatusTone(status: ShareLinkStatus): StatusPillTone =
    when (status) {
        ShareLinkStatus.Active -> StatusPillTone.Success
        ShareLinkStatus.Expired -> StatusPillTone.Warning
        ShareLinkStatus.Revoked -> StatusPillTone.Neutral
    }

// The share link card, the share detail line and the action row helpers.

@Composable
private fun ShareLinkCard(
    share: ProjectShareSummary,
    onRevoke: () -> Unit,
    onDelete: () -> Unit
) {
    // The status is computed against the clock when the card is composed, so the label reflects
    // the time of the last recomposition.
    val status = shareStatus(share)
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        ShareLinkCardContent(
            share = share,
            status = status,
            onRevoke = onRevoke,
            onDelete = onDelete,
        )
    }
}

@Composable
internal fun ShareDetailLine(label: String, value: String) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier.padding(vertical = 2.dp),
    ) {
        // The label is passed into a format string, so the separator after it comes from the
        // translation, not from this code.
        Text(
            text = tr("manageShares.detailLabelFormat", label),
            color = BauleiterColors.textMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.W600,
        )
        Text(
            text = value,
            color = BauleiterColors.textSecondary,
            fontSize = 12.sp,
        )
    }
}

/**
 * This only hands the share to writeShareToRevoke; nothing is revoked directly here.
 */
private fun revokeShare(share: ProjectShareSummary, shareToRevoke: MutableState<ProjectShareSummary?>) {
    // Setting this holder is the only step needed. ManageSharesScreen sees the non-null value and
    // composes the revoke dialog for this share.
    writeShareToRevoke(shareToRevoke, share)
}

/**
 * This only hands the share to writeShareToDelete; nothing is deleted directly here.
 */
private fun deleteShare(share: ProjectShareSummary, shareToDelete: MutableState<ProjectShareSummary?>) {
    // As with revoke, the non-null holder makes ManageSharesScreen compose the delete dialog for
    // this share.
    writeShareToDelete(shareToDelete, share)
}

@Composable
private fun ManageSharesActions(
    scope: CoroutineScope,
    authRepository: AuthRepository?,
    language: AppLanguage,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    projects: MutableState<List<Project>>,
    cloudSyncedProjectIds: MutableState<Set<Long>>,
    shares: MutableState<List<ProjectShareSummary>>,
    showCreateDialog: MutableState<Boolean>
) {
    // Holds the refresh action and the new-share action side by side.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The reload callback is rebuilt only when scope, repository or language change.
        GhostButton(
            onClick = remember(scope, authRepository, language) {
                {
                    // The reload runs in the screen's scope, so it is cancelled along with any
                    // other running load if the screen is left.
                    scope.launch {
                        manageSharesReload(authRepository, language, isLoading, loadError, projects, cloudSyncedProjectIds, shares)
                    }
                }
            }
        ) {
            Text(tr("common.refresh"))
        }
        // A remember with no key is enough here because the holder is itself remembered by the
        // screen and is never replaced.
        PrimaryButton(
            onClick = remember { { writeShowCreateDialog(showCreateDialog, true) } },
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp)
        ) {
            // The content description is null because the text beside the icon already names the
            // action.
            Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp))
            Text(
                text = tr("manageShares.newShareLink"),
                modifier = Modifier.padding(start = 8.dp),
                fontWeight = FontWeight.W600,
                fontSize = 13.sp,
            )
        }
    }
}

// Confirm and cancel buttons of the revoke and delete dialogs and the body of the revoke dialog.
@Composable
internal fun revokeConfirmButton(
    scope: CoroutineScope,
    authRepository: AuthRepository?,
    language: AppLanguage,
    share: ProjectShareSummary,
    revokeErrorState: MutableState<String?>,
    revokingState: MutableState<Boolean>,
    sharesState: MutableState<List<ProjectShareSummary>>,
    shareToRevokeState: MutableState<ProjectShareSummary?>,
) {
    // The key includes share, so a new lambda is built when the dialog switches to another target.
    // The state holders are left out of the key because the screen never replaces them.
    val onClick: () -> Unit =
        remember(scope, authRepository, language, share) {
            {
                // Launched in the screen scope rather than run inline, because the click handler
                // itself cannot suspend.
                scope.launch {
                    manageSharesRevoke(
                        authRepository = authRepository,
                        language = language,
                        share = share,
                        revokeError = revokeErrorState,
                        isRevoking = revokingState,
                        shares = sharesState,
                        shareToRevoke = shareToRevokeState,
                    )
                }
            }
        }
    // Disabled whenever revokingState is true. The cancel button and outside dismissal follow the
    // same flag.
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
    // Cancel only clears the target and leaves any revoke error in place. The card's onRevoke
    // clears that error before the next dialog opens.
    val onClick: () -> Unit =
        remember {
            { shareToRevokeState.value = null }
        }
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
        // ifBlank also catches labels that are only whitespace. For example, a recipientLabel of "
        // " shows the fallback client text.
        val recipientDisplay =
            share.recipientLabel.ifBlank {
                tr("manageShares.revokeBodyFallbackClient")
            }
        Text(tr("manageShares.revokeBody", recipientDisplay))
        // Reading the holder inside composition subscribes to it, so an error written later by
        // manageSharesRevoke appears without reopening the dialog.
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
    authRepository: AuthRepository?,
    language: AppLanguage,
    share: ProjectShareSummary,
    deleteErrorState: MutableState<String?>,
    deletingState: MutableState<Boolean>,
    sharesState: MutableState<List<ProjectShareSummary>>,
    shareToDeleteState: MutableState<ProjectShareSummary?>,
) {
    // Same keying as the revoke button: rebuilt when the scope, the repository, the language or
    // the target share changes.
    val onClick: () -> Unit =
        remember(scope, authRepository, language, share) {
            {
                scope.launch {
                    manageSharesDelete(
                        authRepository = authRepository,
                        language = language,
                        share = share,
                        deleteError = deleteErrorState,
                        isDeleting = deletingState,
                        shares = sharesState,
                        shareToDelete = shareToDeleteState,
                    )
                }
            }
        }
    // Disabled whenever deletingState is true, which matches the dialog's refusal to be dismissed
    // during a delete.
    TextButton(
        onClick = onClick,
        enabled = !deletingState.value,
    ) {
        Text(tr("common.delete"))
    }
}

@Composable
internal fun deleteCancelButton(
    shareToDeleteState: MutableState<ProjectShareSummary?>,
    deletingState: MutableState<Boolean>,
) {
    // Like the revoke cancel, this clears only the target, and the card's onDelete clears the old
    // error before the next open.
    val onClick: () -> Unit =
        remember {
            { shareToDeleteState.value = null }
        }
    TextButton(onClick = onClick, enabled = !deletingState.value) {
        Text(tr("common.cancel"))
    }
}

// Body of the delete-share confirmation dialog.
@Composable
private fun DeleteShareDialogBody(
    deleteTarget: ProjectShareSummary,
    deleteError: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Uses the same fallback key as the revoke dialog for a recipient label that is blank.
        val recipientName = deleteTarget.recipientLabel.ifBlank {
            tr("manageShares.revokeBodyFallbackClient")
        }
        Text(text = tr("manageShares.deleteBody", recipientName))
        // readDeleteError reads the holder during composition, so a failure written by
        // manageSharesDelete shows up here as soon as it is set.
        readDeleteError(deleteError)?.let { error ->
            Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Closes the create-share dialog and reloads the screen's data in the background.
private fun createShareTask(
    scope: CoroutineScope,
    showCreateDialog: MutableState<Boolean>,
    authRepository: AuthRepository?,
    language: AppLanguage,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    projects: MutableState<List<Project>>,
    cloudSyncedProjectIds: MutableState<Set<Long>>,
    shares: MutableState<List<ProjectShareSummary>>,
) {
    // The dialog is closed at once, before the reload coroutine starts, so it does not wait for
    // the network round trip.
    writeShowCreateDialog(showCreateDialog, false)
    scope.launch {
        manageSharesLoad(authRepository, language, isLoading, loadError, projects, cloudSyncedProjectIds, shares)
    }
}

/**
 * Each accessor below reads or writes a holder's value and nothing more. A write to one holder
 * recomposes every composable that read it.
 */
fun readShares(holder: MutableState<List<ProjectShareSummary>>): List<ProjectShareSummary> = holder.value

fun writeShares(holder: MutableState<List<ProjectShareSummary>>, value: List<ProjectShareSummary>) {
    holder.value = value
}

/**
 * The private accessors serve only this file. The public writers are also called by the card
 * callbacks and the dialogs above.
 */
private fun readIsLoading(holder: MutableState<Boolean>): Boolean = holder.value

private fun writeIsLoading(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun readLoadError(holder: MutableState<String?>): String? = holder.value

private fun writeLoadError(holder: MutableState<String?>, value: String?) {
    holder.value = value
}

private fun readShareToRevoke(holder: MutableState<ProjectShareSummary?>): ProjectShareSummary? = holder.value

fun writeShareToRevoke(holder: MutableState<ProjectShareSummary?>, value: ProjectShareSummary?) {
    holder.value = value
}

private fun readShareToDelete(holder: MutableState<ProjectShareSummary?>): ProjectShareSummary? = holder.value

fun writeShareToDelete(holder: MutableState<ProjectShareSummary?>, value: ProjectShareSummary?) {
    holder.value = value
}

private fun readIsRevoking(holder: MutableState<Boolean>): Boolean = holder.value

fun writeIsRevoking(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun readIsDeleting(holder: MutableState<Boolean>): Boolean = holder.value

fun writeIsDeleting(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun readRevokeError(holder: MutableState<String?>): String? = holder.value

fun writeRevokeError(holder: MutableState<String?>, value: String?) {
    holder.value = value
}

private fun readDeleteError(holder: MutableState<String?>): String? = holder.value

fun writeDeleteError(holder: MutableState<String?>, value: String?) {
    holder.value = value
}

private fun readShowCreateDialog(holder: MutableState<Boolean>): Boolean = holder.value

private fun writeShowCreateDialog(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun readProjects(holder: MutableState<List<Project>>): List<Project> = holder.value

private fun writeProjects(holder: MutableState<List<Project>>, value: List<Project>) {
    holder.value = value
}

private fun readCloudSyncedProjectIds(holder: MutableState<Set<Long>>): Set<Long> = holder.value

private fun writeCloudSyncedProjectIds(holder: MutableState<Set<Long>>, value: Set<Long>) {
    holder.value = value
}

// Refreshes the id token, then reloads the local projects, the cloud-synced project ids and the
// project shares (newest first), reporting a load error when the token or the shares can't be fetched.
internal suspend fun refreshShares(
    authRepository: AuthRepository?,
    language: AppLanguage,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    projects: MutableState<List<Project>>,
    cloudSyncedProjectIds: MutableState<Set<Long>>,
    shares: MutableState<List<ProjectShareSummary>>,
) {
    // With no repository, loading stops and nothing else changes. On the first load that leaves
    // the empty card, because the shares are still empty and no error is set.
    if (authRepository == null) {
        isLoading.value = false
        return
    }
    // A freshly refreshed token is preferred. If the refresh yields null, the cached token of the
    // current user is used instead.
    val idToken = authRepository.refreshIdToken() ?: authRepository.currentUser.value?.idToken
    // When both sources give null, the error is shown and the shares, projects and synced ids
    // already held stay as they were.
    if (idToken == null) {
        loadError.value = translate(language, "errorCouldNotGetAuthToken")
        isLoading.value = false
        return
    }
    // The flag is set to true only after a token is found. The spinner during the first token
    // refresh comes from the holder's initial value.
    isLoading.value = true
    loadError.value = null
    // The projects are replaced on every successful token path, even if the shares request later
    // fails.
    projects.value = loadProjects()
    // A failure here is ignored, and the previous set of synced ids stays in place.
    fetchCloudSyncedProjectIds(idToken).onSuccess { cloudSyncedProjectIds.value = it }
    // Sorted newest first by createdAt. For example, values 100, 300 and 200 give the order 300,
    // 200, 100.
    listProjectShares(idToken)
        .onSuccess { list -> shares.value = list.sortedByDescending { summary -> summary.createdAt } }
        .onFailure { e -> loadError.value = e.message ?: translate(language, "manageShares.errorLoadFailed") }
    // Reached after both a success and a failure of the shares request, so the spinner always
    // gives way to the list, the empty card or the error.
    isLoading.value = false
}
