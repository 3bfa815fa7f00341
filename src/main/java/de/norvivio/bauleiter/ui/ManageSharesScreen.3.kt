package de.norvivio.bauleiter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.components.GhostButton
import de.norvivio.bauleiter.ui.components.GlassCard
import de.norvivio.bauleiter.ui.components.PrimaryButton
import de.norvivio.bauleiter.ui.theme.BauleiterColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This part of ManageSharesScreen.kt holds the share link card, the share detail line and the
// action row helpers. Members used here but declared in other parts:
//   fun shareStatus(summary: ProjectShareSummary, now: Long = ...): ShareLinkStatus
//   fun setShareToRevoke(shareToRevoke: MutableState<ProjectShareSummary>, summary: ProjectShareSummary)
//   fun setShareToDelete(shareToDelete: MutableState<ProjectShareSummary>, summary: ProjectShareSummary)
//   fun setShowCreateDialog(showCreateDialog: MutableState<Boolean>, value: Boolean)
//   fun ShareLinkCardContent(share: ProjectShareSummary, status: ShareLinkStatus, onRevoke: () -> Unit, onDelete: () -> Unit)

@Composable
private fun ShareLinkCard(
    share: ProjectShareSummary,
    onRevoke: () -> Unit,
    onDelete: () -> Unit
) {
    // Status is computed on every recomposition and not remembered, so it changes only when this
    // card recomposes.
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
private fun ShareDetailLine(label: String, value: String) {
    // Top alignment keeps the label on the first line when a long value wraps.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier.padding(vertical = 2.dp),
    ) {
        // The label goes through a format key, so the text around it comes from the translation.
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
 * This only hands the share to setShareToRevoke; nothing is revoked directly here.
 */
private fun revokeShare(share: ProjectShareSummary, shareToRevoke: MutableState<ProjectShareSummary>) {
    setShareToRevoke(shareToRevoke, share)
}

/**
 * This only hands the share to setShareToDelete; nothing is deleted directly here.
 */
private fun deleteShare(share: ProjectShareSummary, shareToDelete: MutableState<ProjectShareSummary>) {
    setShareToDelete(shareToDelete, share)
}

@Composable
private fun ManageSharesActions(
    scope: CoroutineScope,
    authRepository: AuthRepository,
    language: AppLanguage,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    projects: MutableState<List<ProjectEntity>>,
    cloudSyncedProjectIds: MutableState<Set<String>>,
    shares: MutableState<List<ProjectShareSummary>>,
    showCreateDialog: MutableState<Boolean>
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The reload callback is rebuilt only when scope, repository or language change.
        GhostButton(
            onClick = remember(scope, authRepository, language) {
                {
                    // Only scope, authRepository and language are remember keys, so this lambda
                    // keeps the MutableState holders from the composition that built it; a new
                    // holder passed later would not be used until one of the keys changes.
                    scope.launch {
                        reloadShares(authRepository, language, isLoading, loadError, projects, cloudSyncedProjectIds, shares)
                    }
                }
            }
        ) {
            Text(tr("common.refresh"))
        }
        // With no keys, this callback is built once and keeps the first showCreateDialog holder
        // for as long as this composable stays in composition.
        PrimaryButton(
            onClick = remember { { setShowCreateDialog(showCreateDialog, true) } },
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp)
        ) {
            // The icon has no description because the Text beside it already labels the button.
            Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp))
            Text(
                text = tr("sharePreparation.createAction"),
                modifier = Modifier.padding(start = 8.dp),
                fontWeight = FontWeight.W600,
                fontSize = 13.sp,
            )
        }
    }
}
