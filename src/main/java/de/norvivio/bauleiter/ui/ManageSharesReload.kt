/*
 * Reloads the shares screen by passing the same state holders straight to refreshShares, the same
 * path manageSharesLoad takes. A reload therefore sets the loading, error, project, synced-id and
 * share states exactly like the first load.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState

import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.i18n.AppLanguage

internal suspend fun manageSharesReload(
    authRepository: AuthRepository?,
    language: AppLanguage,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    projects: MutableState<List<Project>>,
    cloudSyncedProjectIds: MutableState<Set<Long>>,
    shares: MutableState<List<ProjectShareSummary>>,
) = refreshShares(
    authRepository,
    language,
    isLoading,
    loadError,
    projects,
    cloudSyncedProjectIds,
    shares,
)
