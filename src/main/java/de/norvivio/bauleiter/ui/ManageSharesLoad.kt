package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState

import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.i18n.AppLanguage

/**
 * Delegates with the same state holders to refreshShares, so initial load and reload
 * follow one code path.
 */
internal suspend fun manageSharesLoad(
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
