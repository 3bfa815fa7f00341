package de.norvivio.bauleiter.ui

import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.i18n.LocalAppLanguage
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.components.GlassCard
import de.norvivio.bauleiter.ui.components.ScreenTitle
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import kotlinx.coroutines.launch

// Screen listing the share links: loads the shares, shows them and offers
// dialogs to revoke, delete and create a share.
@Composable
fun ManageSharesScreen(authRepository: AuthRepository?) {
    // This scope is tied to the screen's composition, so leaving the screen cancels any revoke,
    // delete or refresh still running.
    val scope = rememberCoroutineScope()
    // Read during composition and passed into refresh as a plain value.
    val language = LocalAppLanguage.current
    var shares by remember { mutableStateOf<List<ProjectShareSummary>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var shareToRevoke by remember { mutableStateOf<ProjectShareSummary?>(null) }
    var shareToDelete by remember { mutableStateOf<ProjectShareSummary?>(null) }
    var isRevoking by remember { mutableStateOf(false) }
    var isDeleting by remember { mutableStateOf(false) }
    var revokeError by remember { mutableStateOf<String?>(null) }
    var deleteError by remember { mutableStateOf<String?>(null) }
    var showCreateDialog by remember { mutableStateOf(false) }
    // Projects known locally and the ids of those that have been synced to the cloud.
    var projects by remember { mutableStateOf<List<Project>>(emptyList()) }
    var cloudSyncedProjectIds by remember { mutableStateOf<Set<Long>>(emptySet()) }

    // The Unit key makes the first load run once when the screen enters composition. It is not
    // repeated when authRepository or language changes.
    LaunchedEffect(Unit) {
        refresh(
            authRepository = authRepository,
            language = language,
            setLoading = { isLoading = it },
            setError = { loadError = it },
            setProjects = { projects = it },
            setCloudSyncedProjectIds = { cloudSyncedProjectIds = it },
            setShares = { shares = it },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
    ) {
        ScreenTitle(
            title = tr("manageShares.title"),
            subtitle = tr("manageShares.subtitle"),
            actions = {
                RevealButton(
                    label = tr("manageShares.createShareLink"),
                    style = "primary",
                    onClick = { showCreateDialog = true },
                )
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

        // The branch order sets precedence: loading hides any error, and an error hides both the
        // empty state and the list.
        when {
            isLoading -> {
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
            // loadError is a delegated property and cannot be smart-cast, so the null check above
            // is what makes this assertion hold.
            loadError != null -> {
                Text(
                    text = loadError!!,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp,
                )
            }
            shares.isEmpty() -> {
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Text(tr("manageShares.empty"), color = BauleiterColors.textMuted, fontSize = 14.sp)
                }
            }
            else -> {
                // All cards are composed at once inside the scrolling Column, because this is not
                // a lazy list.
                shares.forEach { share ->
                    ShareLinkCard(
                        share = share,
                        onRevoke = { shareToRevoke = share },
                        onDelete = { shareToDelete = share }
                    )
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }

    // The dialog stays up while shareToRevoke is set. The target captured here is the share the
    // confirm button acts on.
    shareToRevoke?.let { target ->
        AlertDialog(
            onDismissRequest = {
                if (!isRevoking) {
                    // While a revoke is in flight, an outside tap or back press is ignored. This
                    // keeps the dialog and its target until the result arrives.
                    shareToRevoke = null
                    revokeError = null
                }
            },
            title = {
                Text(
                    tr("manageShares.revokeConfirmTitle"),
                )
            },
            text = {
                Column {
                    Text(
                        tr("manageShares.revokeConfirmBody", target.projectName),
                        color = BauleiterColors.textSecondary,
                        fontSize = 14.sp,
                    )
                    if (revokeError != null) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            revokeError!!,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 13.sp,
                        )
                    }
                }
            },
            confirmButton = {
                val genericError = tr("manageShares.revokeErrorGeneric")
                TextButton(
                    enabled = !isRevoking,
                    onClick = {
                        revokeError = null
                        isRevoking = true
                        scope.launch {
                            // With no authRepository the result is null and fold is skipped. The
                            // dialog then stays open with no error shown, and isRevoking is still
                            // reset below.
                            val result = authRepository?.revokeShare(target.uuid)
                            // On success the share is removed from the local list by uuid, with no
                            // reload. On failure the dialog stays open and shows the error
                            // message, or the generic text if the message is null.
                            result?.fold(
                                onSuccess = {
                                    shares = shares.filterNot { it.uuid == target.uuid }
                                    shareToRevoke = null
                                },
                                onFailure = { err ->
                                    revokeError = err.message
                                        ?: genericError
                                },
                            )
                            // This runs after either outcome, so the buttons are enabled again
                            // even when the call failed.
                            isRevoking = false
                        }
                    },
                ) {
                    Text(tr("manageShares.revokeConfirmButton"))
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !isRevoking,
                    onClick = { shareToRevoke = null },
                ) {
                    Text(tr("manageShares.revokeCancelButton"))
                }
            },
        )
    }

    // Confirmation dialog for deleting a share from the list.
    shareToDelete?.let { target ->
        AlertDialog(
            onDismissRequest = {
                if (!isDeleting) {
                    // As with revoke, the dialog cannot be dismissed while a delete is in flight.
                    shareToDelete = null
                    deleteError = null
                }
            },
            title = { Text(tr("manageShares.deleteConfirmTitle")) },
            text = {
                Column {
                    Text(tr("manageShares.deleteConfirmBody", target.projectName), color = BauleiterColors.textSecondary, fontSize = 14.sp)
                    if (deleteError != null) {
                        Spacer(Modifier.height(10.dp))
                        Text(deleteError!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                val genericError = tr("manageShares.deleteErrorGeneric")
                TextButton(
                    enabled = !isDeleting,
                    onClick = {
                        deleteError = null
                        isDeleting = true
                        scope.launch {
                            // A null authRepository skips fold, so the dialog stays open with no
                            // error shown.
                            val result = authRepository?.deleteShare(target.uuid)
                            // The share is dropped locally by uuid on success. On failure the
                            // dialog stays open with the message or the generic text.
                            result?.fold(
                                onSuccess = {
                                    shares = shares.filterNot { it.uuid == target.uuid }
                                    shareToDelete = null
                                },
                                onFailure = { err ->
                                    deleteError = err.message ?: genericError
                                },
                            )
                            // The buttons are re-enabled after both success and failure.
                            isDeleting = false
                        }
                    },
                ) { Text(tr("manageShares.deleteConfirmButton")) }
            },
            dismissButton = {
                TextButton(
                    enabled = !isDeleting,
                    onClick = { shareToDelete = null },
                ) { Text(tr("manageShares.revokeCancelButton")) }
            },
        )
    }

    // The dialog gets the projects and synced ids from the last refresh, not a fresh load.
    if (showCreateDialog) {
        ProjectShareDialog(
            projects = projects,
            cloudSyncedProjectIds = cloudSyncedProjectIds,
            authRepository = authRepository,
            onDismiss = { showCreateDialog = false },
            // After creating a link the list is refreshed in the background.
            onCreated = {
                scope.launch {
                    // This runs in the screen's scope, so it keeps going after the create dialog
                    // closes. It reloads projects, synced ids and shares through the same setters
                    // as the first load.
                    refresh(
                        authRepository = authRepository,
                        language = language,
                        setLoading = { isLoading = it },
                        setError = { loadError = it },
                        setProjects = { projects = it },
                        setCloudSyncedProjectIds = { cloudSyncedProjectIds = it },
                        setShares = { shares = it },
                    )
                }
            },
        )
    }
}
