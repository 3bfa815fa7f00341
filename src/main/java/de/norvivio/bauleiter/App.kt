package de.norvivio.bauleiter

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.loadProjects
import de.norvivio.bauleiter.firestore.CompanyInfo
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.listTeams
import de.norvivio.bauleiter.i18n.AppLanguageController
import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.notifications.UploadStatusCache
import de.norvivio.bauleiter.ui.ArchiveScreen
import de.norvivio.bauleiter.ui.HomeScreen
import de.norvivio.bauleiter.ui.ImportDataScreen
import de.norvivio.bauleiter.ui.ManageSharesScreen
import de.norvivio.bauleiter.ui.ProjectsScreen
import de.norvivio.bauleiter.ui.SettingsScreen
import de.norvivio.bauleiter.ui.TeamsScheduleScreen
import de.norvivio.bauleiter.ui.UpdateAvailableDialog
import de.norvivio.bauleiter.ui.components.AppShell
import de.norvivio.bauleiter.ui.components.ShellDestination
import de.norvivio.bauleiter.ui.theme.BauleiterTheme
import de.norvivio.bauleiter.update.AppUpdateInfo
import de.norvivio.bauleiter.update.UpdateCheckResult
import de.norvivio.bauleiter.update.UpdateDismissStore
import de.norvivio.bauleiter.update.checkForAppUpdate
import de.norvivio.bauleiter.update.shouldShowUpdateNotification
import de.norvivio.bauleiter.util.openUrl
import kotlinx.coroutines.launch

@Preview
@Composable
fun App() {
    BauleiterTheme {
        AppContent()
    }
}

@Composable
fun AuthedShell(
    authRepository: AuthRepository,
    companyInfo: CompanyInfo?,
    languageController: AppLanguageController,
) {
    val currentUser by authRepository.currentUser.collectAsState()

    var shellDest by remember { mutableStateOf(ShellDestination.Home) }
    var importResult by remember { mutableStateOf<ExcelReadResult?>(null) }
    var importReadOnly by remember { mutableStateOf(false) }
    var pendingUploadOpen by remember { mutableStateOf<NewTeamUpload?>(null) }
    var teams by remember { mutableStateOf<List<Team>>(emptyList()) }
    var teamsLoadError by remember { mutableStateOf<String?>(null) }
    var syncFromCloudStatus by remember { mutableStateOf<String?>(null) }
    var isSyncingFromCloud by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
    val scope = rememberCoroutineScope()
    val language = languageController.language

    fun openProjectInImport(
        data: ExcelReadResult,
        readOnly: Boolean = false,
        upload: NewTeamUpload? = null,
    ) {
        importReadOnly = readOnly
        pendingUploadOpen = upload
        importResult = data
    }

    fun closeImport() {
        // Must be computed before importReadOnly is reset below, or every close would return to
        // Projects. Because shellDest is set here, the effect above finds it is no longer Import
        // and leaves it alone.
        val returnTo = if (importReadOnly) ShellDestination.Archive else ShellDestination.Projects
        pendingUploadOpen = null
        importReadOnly = false
        importResult = null
        shellDest = returnTo
    }

    // Runs once each time this shell enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        when (val result = checkForAppUpdate()) {
            is UpdateCheckResult.UpdateAvailable -> {
                // Only shown when shouldShowUpdateNotification allows this version.
                if (shouldShowUpdateNotification(result.info.latestVersion)) {
                    updateInfo = result.info
                }
            }
            else -> Unit
        }
    }

    updateInfo?.let { info ->
        UpdateAvailableDialog(
            updateInfo = info,
            onUpdateClick = { openUrl(info.releasePageUrl) },
            onDismiss = { updateInfo = null },
            onIgnoreVersion = {
                UpdateDismissStore.dismissVersion(info.latestVersion)
                updateInfo = null
            },
        )
    }

    // Team list is fetched only while a project is open in Import and a user is signed in; re-keys
    // on a new project or another uid. Otherwise any old error is cleared and the list is left
    // untouched.
    LaunchedEffect(importResult, currentUser?.uid) {
        if (importResult == null || currentUser == null) {
            teamsLoadError = null
            return@LaunchedEffect
        }
        // Reads the live user rather than the captured one, since the effect may start after a
        // sign-out.
        val user = authRepository.currentUser.value ?: return@LaunchedEffect
        // Falls back to the stored token when refresh yields null.
        val idToken = authRepository.refreshIdToken() ?: user.idToken
        listTeams(idToken, user.uid)
            .onSuccess {
                teams = it
                teamsLoadError = null
            }
            .onFailure { error ->
                teams = emptyList()
                // A null or blank exception message falls back to toString(), so an error text is
                // always shown.
                teamsLoadError = error.message?.takeIf { it.isNotBlank() } ?: error.toString()
            }
    }

    // Keeps the destination in step with importResult: a non-null result forces Import, and
    // clearing it while on Import falls back to Projects.
    LaunchedEffect(importResult) {
        if (importResult != null) {
            shellDest = ShellDestination.Import
        } else if (shellDest == ShellDestination.Import) {
            shellDest = ShellDestination.Projects
        }
    }

    AppShell(
        currentDestination = shellDest,
        companyName = companyInfo?.name,
        userEmail = currentUser?.email,
        onDestinationChange = { dest ->
            if (dest != ShellDestination.Import) {
                // Leaving Import for any other destination drops the opened project, so returning
                // to Import later never shows stale data.
                pendingUploadOpen = null
                importReadOnly = false
                importResult = null
            }
            shellDest = dest
        },
        onSyncFromCloud = {
            scope.launch {
                syncFromCloud(authRepository, language) { status ->
                    isSyncingFromCloud = status != null
                    syncFromCloudStatus = status
                }
            }
        },
        onSignOut = {
            UploadStatusCache.invalidate()
            authRepository.signOut()
        },
        canNavigate = !isSyncingFromCloud,
    ) {
        Box(Modifier.fillMaxSize()) {
        when (shellDest) {
            ShellDestination.Home -> HomeScreen(
                displayName = currentUser?.email,
                onOpenProject = { data -> openProjectInImport(data, readOnly = false) },
                onOpenProjectReadOnly = { data -> openProjectInImport(data, readOnly = true) },
                onOpenUpload = { upload -> scope.launch {
                    // A null result opens nothing. Passing the upload hands it to
                    // ImportDataScreen, which clears it through onUploadOpenConsumed.
                    openNewTeamUpload(upload)?.let { data -> openProjectInImport(data, upload = upload) }
                } },
                onNavigate = { shellDest = ShellDestination.Projects },
                authRepository = authRepository,
                companyInfo = companyInfo,
                syncFromCloudStatus = syncFromCloudStatus,
            )
            ShellDestination.CompanySetup -> {}
            ShellDestination.Projects -> ProjectsScreen(
                authRepository = authRepository,
                onOpenProjectFromCloud = { data -> openProjectInImport(data, readOnly = false) },
                onManageShares = { shellDest = ShellDestination.Shares },
            )
            ShellDestination.Shares -> ManageSharesScreen(authRepository = authRepository)
            ShellDestination.Teams -> TeamsScheduleScreen(
                teams = teams,
                teamsLoadError = teamsLoadError,
                projects = loadProjectsBlocking(),
                companyName = companyInfo?.name,
                authRepository = authRepository,
                onBack = { shellDest = ShellDestination.Home },
                onOpenProjectById = { projectId -> scope.launch {
                    openProjectById(projectId)?.let { data -> openProjectInImport(data) }
                } },
                onOpenUpload = { upload -> scope.launch {
                    openNewTeamUpload(upload)?.let { data -> openProjectInImport(data, upload = upload) }
                } },
            )
            ShellDestination.Archive -> ArchiveScreen(
                authRepository = authRepository,
                onBack = { shellDest = ShellDestination.Home },
                onOpenProjectFromArchive = { data -> openProjectInImport(data, readOnly = true) },
                onOpenRollingPlan = {},
            )
            ShellDestination.Settings -> SettingsScreen(
                languageController = languageController,
                onUpdateAvailable = { info -> updateInfo = info },
            )
            ShellDestination.Import -> {
                // Local copy so the delegated state can be smart-cast to non-null.
                val result = importResult
                if (result != null) {
                    ImportDataScreen(
                        data = result,
                        teams = teams,
                        teamsLoadError = teamsLoadError,
                        readOnly = importReadOnly,
                        onBack = { closeImport() },
                        authRepository = authRepository,
                        pendingUploadOpen = pendingUploadOpen,
                        onUploadOpenConsumed = { pendingUploadOpen = null },
                    )
                }
            }
        }
        }
    }
}

/**
 * Does not block: returns an empty list on first composition and the loaded list once
 * loadProjects() finishes. The load runs once per entry into composition, so each visit to Teams
 * reloads.
 */
@Composable
private fun loadProjectsBlocking(): List<Project> {
    var projects by remember { mutableStateOf<List<Project>>(emptyList()) }
    LaunchedEffect(Unit) {
        projects = loadProjects()
    }
    return projects
}
