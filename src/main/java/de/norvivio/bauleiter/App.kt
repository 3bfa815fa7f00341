/*
 * Picks the root screen and drives navigation for the app. It shows login or sign-up while no user
 * is signed in. Once a user is signed in, it loads that user's company, then shows either company
 * setup or the main shell. Signed-in state comes from the `currentUser` flow of the shared
 * `AuthRepository`. Each level keeps its own `remember`ed Compose state: `AppContent` holds auth
 * and company state, and `AuthedShell` holds the current destination, the open project and the
 * team list. Callbacks passed into the screens change that state, and `LaunchedEffect` blocks
 * react to the changes by loading data or switching destination.
 */
package de.norvivio.bauleiter

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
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
import de.norvivio.bauleiter.auth.AuthProvider
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.auth.LoginPreferences
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.loadProjectData
import de.norvivio.bauleiter.excel.loadProjects
import de.norvivio.bauleiter.firestore.CompanyInfo
import de.norvivio.bauleiter.firestore.NoCompanyException
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.createCompany
import de.norvivio.bauleiter.firestore.getCompanyInfo
import de.norvivio.bauleiter.firestore.joinCompany
import de.norvivio.bauleiter.firestore.listTeams
import de.norvivio.bauleiter.i18n.AppLanguageController
import de.norvivio.bauleiter.i18n.ProvideAppLanguage
import de.norvivio.bauleiter.i18n.rememberAppLanguageController
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.notifications.UploadStatusCache
import de.norvivio.bauleiter.ui.ArchiveScreen
import de.norvivio.bauleiter.ui.CompanySetupScreen
import de.norvivio.bauleiter.ui.HomeScreen
import de.norvivio.bauleiter.ui.ImportDataScreen
import de.norvivio.bauleiter.ui.LoginScreen
import de.norvivio.bauleiter.ui.ManageSharesScreen
import de.norvivio.bauleiter.ui.ProjectsScreen
import de.norvivio.bauleiter.ui.SettingsScreen
import de.norvivio.bauleiter.ui.SignUpScreen
import de.norvivio.bauleiter.ui.TeamsScheduleScreen
import de.norvivio.bauleiter.ui.UpdateAvailableDialog
import de.norvivio.bauleiter.ui.components.AppShell
import de.norvivio.bauleiter.ui.components.ShellDestination
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.ui.theme.BauleiterTheme
import de.norvivio.bauleiter.update.AppUpdateInfo
import de.norvivio.bauleiter.update.UpdateCheckResult
import de.norvivio.bauleiter.update.UpdateDismissStore
import de.norvivio.bauleiter.update.checkForAppUpdate
import de.norvivio.bauleiter.update.shouldShowUpdateNotification
import de.norvivio.bauleiter.util.openUrl
import kotlinx.coroutines.launch

/**
 * Top-level entry composable. The theme is outermost, so the language provider and every screen
 * below it are drawn inside `BauleiterTheme`.
 */
@Preview
@Composable
fun App() {
    BauleiterTheme {
        // The same controller instance goes to `ProvideAppLanguage` and down through `AppContent`
        // to `SettingsScreen`, so changing the language there changes what every screen under the
        // provider reads.
        val languageController = rememberAppLanguageController()
        ProvideAppLanguage(languageController) {
            AppContent(languageController)
        }
    }
}

/**
 * Main UI for a signed-in user who is past company setup. All its state is `remember`ed here. When
 * `AppContent` switches to another branch, for example after sign-out, that state is dropped, and
 * the next sign-in starts again at Home with no project open.
 */
@Composable
fun AuthedShell(
    authRepository: AuthRepository,
    companyInfo: CompanyInfo?,
    languageController: AppLanguageController,
) {
    val currentUser by authRepository.currentUser.collectAsState()

    // Every entry into the shell starts on Home.
    var shellDest by remember { mutableStateOf(ShellDestination.Home) }
    // A non-null value means a project is open; the effect further down switches `shellDest` to
    // `Import` whenever this becomes non-null.
    var importResult by remember { mutableStateOf<ExcelReadResult?>(null) }
    // Decides both whether `ImportDataScreen` is read-only and where `closeImport` returns to.
    var importReadOnly by remember { mutableStateOf(false) }
    // The upload that caused the project to open, handed to `ImportDataScreen`; it is cleared
    // through `onUploadOpenConsumed` or when the project is closed.
    var pendingUploadOpen by remember { mutableStateOf<NewTeamUpload?>(null) }
    var teams by remember { mutableStateOf<List<Team>>(emptyList()) }
    var teamsLoadError by remember { mutableStateOf<String?>(null) }
    // Kept as `MutableState` holders rather than delegated vars, so the holders themselves can be
    // passed to `syncFromCloud`. `isSyncingFromCloud.value` also drives `canNavigate`, which
    // blocks navigation while a sync runs.
    val syncFromCloudStatus = remember { mutableStateOf<String?>(null) }
    val isSyncingFromCloud = remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
    val scope = rememberCoroutineScope()
    // Read at composition time and captured by the sync callback.
    val language = languageController.language

    // Opens a project by setting `importResult` together with its mode and upload. The actual
    // switch to the `Import` destination is done by the effect keyed on `importResult`, not here.
    fun openProjectInImport(
        data: ExcelReadResult,
        readOnly: Boolean = false,
        upload: NewTeamUpload? = null,
    ) {
        importReadOnly = readOnly
        pendingUploadOpen = upload
        importResult = data
    }

    // Leaves Import and picks the destination from the mode. A read-only project, as opened from
    // Home or Archive, returns to Archive. An editable one returns to Projects, even if it was
    // opened from Home or Teams.
    fun closeImport() {
        // Must be read before `importReadOnly` is reset two lines below, otherwise every close
        // would go to Projects.
        val returnTo = if (importReadOnly) ShellDestination.Archive else ShellDestination.Projects
        pendingUploadOpen = null
        importReadOnly = false
        importResult = null
        // Set explicitly here. When the `importResult` effect then runs, `shellDest` is no longer
        // `Import`, so that effect does not override the choice.
        shellDest = returnTo
    }

    // Runs once each time the shell enters composition.
    LaunchedEffect(Unit) {
        when (val result = checkForAppUpdate()) {
            is UpdateCheckResult.UpdateAvailable -> {
                // The dialog appears only when `shouldShowUpdateNotification` approves this
                // version; all other check results are ignored.
                if (shouldShowUpdateNotification(result.info.latestVersion)) {
                    updateInfo = result.info
                }
            }
            else -> Unit
        }
    }

    // The dialog stays visible while `updateInfo` is non-null. Every action clears it, and
    // skipping also records the version in `UpdateDismissStore`.
    updateInfo?.let { info ->
        UpdateAvailableDialog(
            info = info,
            onOpenDownloadPage = {
                openUrl(info.releasePageUrl)
                updateInfo = null
            },
            onLater = { updateInfo = null },
            onSkipVersion = {
                UpdateDismissStore.dismissVersion(info.latestVersion)
                updateInfo = null
            },
        )
    }

    // Team list is fetched while a project is open in Import or Teams is shown, and a user is
    // signed in; re-keys on a new project, on entering Teams or another uid. Otherwise any old
    // error is cleared and the list is left untouched.
    LaunchedEffect(importResult, shellDest == ShellDestination.Teams, currentUser?.uid) {
        if ((importResult == null && shellDest != ShellDestination.Teams) || currentUser == null) {
            teamsLoadError = null
            return@LaunchedEffect
        }
        // Reads the flow's current value and stops silently if the user signed out between the
        // check above and this point.
        val user = authRepository.currentUser.value ?: return@LaunchedEffect
        // A null refresh falls back to the token cached on the user object.
        val idToken = authRepository.refreshIdToken() ?: user.idToken
        listTeams(idToken, user.uid)
            .onSuccess {
                teams = it
                teamsLoadError = null
            }
            .onFailure { error ->
                teams = emptyList()
                // A blank or missing message falls back to `error.toString()`, so the screens
                // always get some non-blank error text. A failure also empties `teams`, so stale
                // teams are not shown beside an error.
                teamsLoadError = error.message?.takeIf { it.isNotBlank() } ?: error.toString()
            }
    }

    // Keeps the destination in step with `importResult`. Opening a project forces `Import`;
    // clearing it while still on `Import` drops back to Projects.
    LaunchedEffect(importResult) {
        if (importResult != null) {
            shellDest = ShellDestination.Import
        } else if (shellDest == ShellDestination.Import) {
            shellDest = ShellDestination.Projects
        }
    }

    AppShell(
        active = shellDest,
        workspaceName = companyInfo?.name,
        userEmail = currentUser?.email,
        onNavigate = { dest ->
            if (dest != ShellDestination.Import) {
                pendingUploadOpen = null
                importReadOnly = false
                importResult = null
            }
            shellDest = dest
        },
        onSyncFromCloud = {
            scope.launch {
                // Runs in the shell's scope, so it is cancelled if the shell leaves composition;
                // `syncFromCloud` writes its progress into the two holders passed here.
                syncFromCloud(authRepository, language, syncFromCloudStatus, isSyncingFromCloud)
            }
        },
        onSignOut = {
            UploadStatusCache.invalidate()
            authRepository.signOut()
        },
        canNavigate = !isSyncingFromCloud.value,
    ) {
        Box(Modifier.fillMaxSize()) {
        when (shellDest) {
            ShellDestination.Home -> HomeScreen(
                displayName = currentUser?.email,
                onOpenProject = { data -> openProjectInImport(data, readOnly = false) },
                onOpenProjectReadOnly = { data -> openProjectInImport(data, readOnly = true) },
                onOpenUpload = { upload -> scope.launch {
                    // If `loadProjectData` returns null, nothing opens and no error is shown. The
                    // upload is passed along so `ImportDataScreen` can act on it after opening.
                    loadProjectData(upload.projectId)?.let { data -> openProjectInImport(data, upload = upload) }
                } },
                onNavigate = { shellDest = ShellDestination.Projects },
                authRepository = authRepository,
                companyInfo = companyInfo,
                syncFromCloudStatus = syncFromCloudStatus.value,
            )
            // Company setup is handled by `AppContent` before the shell is shown, so this
            // destination has no content here.
            ShellDestination.CompanySetup -> {}
            ShellDestination.Projects -> ProjectsScreen(
                authRepository = authRepository,
                onOpenProject = { data -> openProjectInImport(data, readOnly = false) },
                onManageShares = { shellDest = ShellDestination.Shares },
            )
            ShellDestination.Shares -> ManageSharesScreen(authRepository = authRepository)
            // Shares the team list and load error from the team effect above. That effect fetches
            // teams while this destination is active.
            ShellDestination.Teams -> TeamsScheduleScreen(
                teams = teams,
                teamsLoadError = teamsLoadError,
                projects = rememberLoadedProjects(),
                companyName = companyInfo?.name,
                authRepository = authRepository,
                onBack = { shellDest = ShellDestination.Home },
                onOpenProjectById = { projectId -> scope.launch {
                    // Opens the project editable, with no upload attached.
                    loadProjectData(projectId)?.let { data -> openProjectInImport(data) }
                } },
                onOpenUpload = { upload -> scope.launch {
                    loadProjectData(upload.projectId)?.let { data -> openProjectInImport(data, upload = upload) }
                } },
            )
            // Projects opened from the archive are read-only, so `closeImport` returns here.
            ShellDestination.Archive -> ArchiveScreen(
                authRepository = authRepository,
                onBack = { shellDest = ShellDestination.Home },
                onOpenProject = { data -> openProjectInImport(data, readOnly = true) },
            )
            ShellDestination.Settings -> SettingsScreen(
                languageController = languageController,
                onUpdateAvailable = { info -> updateInfo = info },
            )
            ShellDestination.Import -> {
                val result = importResult
                // Guards the case where `Import` is active with no project, for example when it is
                // picked from the shell; only an empty box is drawn then.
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
 * Returns an empty list first, then the result of `loadProjects` once it finishes. It is called
 * only in the Teams branch, so the projects are loaded again each time Teams is entered.
 */
@Composable
private fun rememberLoadedProjects(): List<Project> {
    var projects by remember { mutableStateOf<List<Project>>(emptyList()) }
    LaunchedEffect(Unit) {
        projects = loadProjects()
    }
    return projects
}

/**
 * Root of the auth flow: tracks the signed-in user, loads that user's company and chooses which
 * top-level screen to show.
 */
@Composable
private fun AppContent(languageController: AppLanguageController) {
    val lang = languageController.language
    // The shared repository; its `currentUser` flow is the single source that decides signed-in or
    // not.
    val authRepository = AuthProvider.authRepository
    val currentUser by authRepository.currentUser.collectAsState()
    
    // Track screen state (Login or SignUp) - only used when not logged in
    var authScreen by remember { mutableStateOf(AuthScreen.Login) }
    
    // Loading state for auth operations
    var isLoading by remember { mutableStateOf(false) }
    // `isLoading` and `errorMessage` are shared by the login and sign-up screens, and switching
    // between those screens clears the error.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    
    val scope = rememberCoroutineScope()

    // Once a user is signed in, reset the auth screen so Login is shown after sign-out.
    LaunchedEffect(currentUser) {
        if (currentUser != null) {
            authScreen = AuthScreen.Login
        }
    }

    // ── Company setup ─────────────────────────────────────────────────────────
    var companyInfo  by remember { mutableStateOf<CompanyInfo?>(null) }
    // Becomes true only when `getCompanyInfo` fails with `NoCompanyException`; any other failure
    // leaves it false and the shell opens without company info.
    var needsCompanySetup by remember { mutableStateOf(false) }
    var companyBusy  by remember { mutableStateOf(false) }
    var companyError by remember { mutableStateOf<String?>(null) }

    // Reload company info whenever the signed-in uid changes.
    val uid = currentUser?.uid
    // All company state is reset first, so a previous user's company is never shown while the new
    // one loads. On sign-out the uid is null and everything stays reset.
    LaunchedEffect(uid) {
        companyInfo  = null
        needsCompanySetup = false
        companyBusy  = false
        companyError = null
        if (currentUser != null) {
            // A null token sets an error and returns without setting `needsCompanySetup`, so the
            // user still lands in the shell, with a null `companyInfo`.
            val token = authRepository.refreshIdToken() ?: currentUser?.idToken
            if (token == null) {
                companyError = translate(lang, "errorCouldNotGetAuthToken")
                return@LaunchedEffect
            }
            getCompanyInfo(token)
                .onSuccess { companyInfo = it }
                .onFailure { error ->
                    if (error is NoCompanyException) {
                        // User has no company → show setup screen
                        needsCompanySetup = true
                    } else {
                        // Other errors are only logged
                        println("Failed to load company info: ${error.message}")
                    }
                }
        }
    }
    // ──────────────────────────────────────────────────────────────────────────

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = BauleiterColors.background
    ) {
        // Branch order matters. A signed-in user needing setup is checked first, then any
        // signed-in user gets the shell. Only after that does `authScreen` pick between login and
        // sign-up.
        when {
            currentUser != null && needsCompanySetup -> {
                // The `companyBusy` check ignores repeated taps while a request runs. The user and
                // email are validated before any coroutine starts, so a failed check never leaves
                // `companyBusy` stuck at true.
                CompanySetupScreen(
                    onCreateCompany = { name ->
                        val user = currentUser
                        if (companyBusy) return@CompanySetupScreen
                        val email = user?.email
                        if (user == null) {
                            companyError = translate(lang, "errorCouldNotGetAuthToken")
                            return@CompanySetupScreen
                        }
                        if (email.isNullOrBlank()) {
                            companyError = translate(lang, "errorCouldNotGetAuthToken")
                            return@CompanySetupScreen
                        }
                        companyError = null
                        companyBusy = true
                        scope.launch {
                            // Prefers a fresh token and falls back to the cached one; a null or
                            // blank result aborts and clears the busy flag.
                            val token = authRepository.refreshIdToken() ?: user.idToken
                            if (token.isNullOrBlank()) {
                                companyError = translate(lang, "errorCouldNotGetAuthToken")
                                companyBusy = false
                                return@launch
                            }
                            if (email.isNullOrBlank()) {
                                companyError = translate(lang, "errorCouldNotGetAuthToken")
                                companyBusy = false
                                return@launch
                            }
                            // On success the company is stored and `needsCompanySetup` is cleared,
                            // which moves the `when` above to the shell branch. On failure the
                            // user stays on setup with the error shown.
                            createCompany(token, name, email)
                                .onSuccess { info ->
                                    authRepository.refreshIdToken()
                                    companyInfo = info
                                    needsCompanySetup = false
                                }
                                .onFailure { companyError = it.message ?: translate(lang, "errorCouldNotCreateCompany") }
                            // Cleared after both success and failure.
                            companyBusy = false
                        }
                    },
                    onJoinCompany = { code ->
                        val user = currentUser
                        if (companyBusy) return@CompanySetupScreen
                        val email = user?.email
                        if (user == null) {
                            companyError = translate(lang, "errorCouldNotGetAuthToken")
                            return@CompanySetupScreen
                        }
                        if (email.isNullOrBlank()) {
                            companyError = translate(lang, "errorCouldNotGetAuthToken")
                            return@CompanySetupScreen
                        }
                        companyError = null
                        companyBusy = true
                        scope.launch {
                            val token = authRepository.refreshIdToken() ?: user.idToken
                            if (token.isNullOrBlank()) {
                                companyError = translate(lang, "errorCouldNotGetAuthToken")
                                companyBusy = false
                                return@launch
                            }
                            if (email.isNullOrBlank()) {
                                companyError = translate(lang, "errorCouldNotGetAuthToken")
                                companyBusy = false
                                return@launch
                            }
                            // Joining does not return the company itself. After success the token
                            // is refreshed and `getCompanyInfo` is called again. If either step
                            // fails, `needsCompanySetup` stays true and the setup screen shows the
                            // error.
                            joinCompany(token, code, email)
                                .onSuccess {
                                    // Refresh the ID token before reloading the company info.
                                    val refreshedToken = authRepository.refreshIdToken()
                                        ?: authRepository.currentUser.value?.idToken
                                    if (refreshedToken.isNullOrBlank()) {
                                        companyError = translate(lang, "errorCouldNotRefreshAuthToken")
                                    } else {
                                        getCompanyInfo(refreshedToken)
                                            .onSuccess {
                                                companyInfo = it
                                                needsCompanySetup = false
                                            }
                                            .onFailure { companyError = it.message ?: translate(lang, "errorCouldNotLoadCompanyInfo") }
                                    }
                                }
                                .onFailure { companyError = it.message ?: translate(lang, "errorCouldNotJoinCompany") }
                            // Cleared after every outcome, including a failed reload after a
                            // successful join.
                            companyBusy = false
                        }
                    },
                    onSignOut = {
                        UploadStatusCache.invalidate()
                        authRepository.signOut()
                    },
                    isLoading = companyBusy,
                    errorMessage = companyError
                )
            }

            // Reached as soon as a user exists and setup is not needed, which includes the time
            // while company info is still loading.
            currentUser != null -> {
                AuthedShell(authRepository = authRepository, companyInfo = companyInfo, languageController = languageController)
            }
            
            // Only consulted while no user is signed in; the effect on `currentUser` resets it to
            // Login after each sign-in.
            authScreen == AuthScreen.Login -> {
                LoginScreen(
                    onNavigateToSignUp = { 
                        authScreen = AuthScreen.SignUp
                        errorMessage = null
                    },
                    onLogin = { email, password, rememberMe ->
                        errorMessage = null
                        isLoading = true
                        scope.launch {
                            // On success only the login preference is recorded; the screen switch
                            // comes from the `currentUser` flow.
                            val result = authRepository.signIn(email, password)
                            result.onSuccess {
                                LoginPreferences.recordSuccessfulLogin(email, rememberMe)
                            }
                            result.onFailure {
                                errorMessage = it.message
                            }
                            isLoading = false
                        }
                    },
                    isLoading = isLoading,
                    errorMessage = errorMessage,
                    onErrorDismiss = { errorMessage = null },
                    isFirebaseConfigured = authRepository.isConfigured
                )
            }
            
            else -> {
                // Shown whenever no user is signed in and `authScreen` is `SignUp`.
                SignUpScreen(
                    onNavigateToLogin = { 
                        authScreen = AuthScreen.Login
                        errorMessage = null
                    },
                    onSignUp = { email, password ->
                        errorMessage = null
                        isLoading = true
                        scope.launch {
                            val result = authRepository.signUp(email, password)
                            result.onSuccess {
                                // A fresh sign-up is always recorded with `rememberMe` false.
                                LoginPreferences.recordSuccessfulLogin(email, rememberMe = false)
                            }
                            result.onFailure {
                                errorMessage = it.message
                            }
                            isLoading = false
                        }
                    },
                    isLoading = isLoading,
                    errorMessage = errorMessage,
                    onErrorDismiss = { errorMessage = null }
                )
            }
        }
    }
}

/**
 * Which of the two auth screens is shown while no user is signed in.
 */
private enum class AuthScreen {
    Login,
    SignUp
}
