/*
 * Builds the home dashboard and loads its data. HomeScreen owns every piece of state as a
 * remembered MutableState and passes those same objects to suspend helpers, which write results
 * back and so trigger recomposition. hydrateHome loads local projects first, then needs a token
 * for cloud-synced ids, teams, upload stats and new uploads, and sets a loading flag and a single
 * error slot around the team and upload calls. HomeScreen reloads through homeScreenSectionHydrate
 * when it enters and whenever syncFromCloudStatus changes. Archive, delete and mark-all-seen run
 * as coroutines in the screen's scope. Two dialogs open whenever a pending project is set.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.loadProjects
import de.norvivio.bauleiter.firestore.CompanyInfo
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.fetchCloudSyncedProjectIds
import de.norvivio.bauleiter.firestore.listTeams
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.LocalAppLanguage
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.notifications.ProjectUploadStats
import de.norvivio.bauleiter.notifications.checkForNewTeamUploads
import de.norvivio.bauleiter.notifications.loadProjectUploadStats
import de.norvivio.bauleiter.ui.components.BauleiterProjectCard
import de.norvivio.bauleiter.ui.components.Eyebrow
import de.norvivio.bauleiter.ui.components.GhostButton
import de.norvivio.bauleiter.ui.components.GlassCard
import de.norvivio.bauleiter.ui.components.MonoToken
import de.norvivio.bauleiter.ui.components.ScreenTitle
import de.norvivio.bauleiter.ui.components.StatusPill
import de.norvivio.bauleiter.ui.components.StatusPillTone
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import kotlinx.coroutines.launch

/**
 * Loads Home's state: the local projects (when [lokaleProjektdatenAnheften]), the cloud-synced
 * ids, the company's teams, the upload stats per project and the new team uploads. Without a
 * token only the local list is loaded.
 */
internal suspend fun hydrateHome(
    authRepository: AuthRepository?,
    isCheckingUploads: MutableState<Boolean>,
    uploadCheckError: MutableState<String?>,
    cloudSyncedProjectIds: MutableState<Set<Long>>,
    teams: MutableState<List<Team>>,
    projectUploadStats: MutableState<Map<Long, ProjectUploadStats>>,
    newTeamUploads: MutableState<List<NewTeamUpload>>,
    language: AppLanguage,
    savedProjects: MutableState<List<Project>>,
    lokaleProjektdatenAnheften: Boolean = true,
    forceRefresh: Boolean = false,
) {
    // Runs before any auth check, so the local list still appears with no repository or token.
    // When the flag is false, the earlier savedProjects value is kept and used below.
    if (lokaleProjektdatenAnheften) savedProjects.value = loadProjects()
    // A null repository or a missing token returns early and leaves every cloud-backed state with
    // its previous value.
    val repo = authRepository ?: return
    // A freshly refreshed token is preferred; the current user's cached idToken is used only when
    // the refresh yields null.
    val token = repo.refreshIdToken() ?: repo.currentUser.value?.idToken ?: return
    // A failure here is silent and keeps the old id set. This call also runs before
    // isCheckingUploads is raised, so the loading flag does not cover it.
    fetchCloudSyncedProjectIds(token).onSuccess { cloudSyncedProjectIds.value = it }
    // The flag is raised and the previous error cleared before the calls whose outcome they
    // report.
    isCheckingUploads.value = true
    uploadCheckError.value = null
    try {
        // If listing fails, teams.value keeps its old list, initially empty, and the stats and
        // upload checks below run with that list.
        listTeams(token, repo.currentUser.value?.uid)
            .onSuccess { teams.value = it }
            .onFailure { uploadCheckError.value = translate(language, "errorCouldNotLoadTeams") }
        // A failure here sets no error, so the project cards simply keep their earlier stats.
        loadProjectUploadStats(savedProjects.value, teams.value, token, forceRefresh)
            .onSuccess { projectUploadStats.value = it }
        // There is only one error slot, so if both team loading and this check fail, the
        // upload-check message replaces the teams message.
        checkForNewTeamUploads(savedProjects.value, teams.value, token, forceRefresh)
            .onSuccess { newTeamUploads.value = it }
            .onFailure { uploadCheckError.value = translate(language, "errorCouldNotCheckUploads") }
    } finally {
        // In finally, so the checking text and the card loading state end even when a call throws
        // or the coroutine is cancelled.
        isCheckingUploads.value = false
    }
}

/** One new upload: project, Wohnung and team, and how many photos and PDFs it brought. */
@Composable
internal fun UploadRow(upload: NewTeamUpload, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area includes the 10 dp vertical padding.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
    ) {
        Text(upload.projectName, color = BauleiterColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.W600)
        Text(
            tr("uploadRowWohnung", upload.wohnungId, upload.teamName),
            color = BauleiterColors.textSecondary,
            fontSize = 12.sp,
        )
        // Zero counts are dropped. With 3 photos and 0 PDFs only the photo text remains, and with
        // both at 0 the third line is left out.
        val counts = listOfNotNull(
            upload.photoCount.takeIf { it > 0 }?.let { tr("uploadPhotoCount", it) },
            upload.pdfCount.takeIf { it > 0 }?.let { tr("uploadPdfCount", it) },
        )
        if (counts.isNotEmpty()) Text(counts.joinToString(" · "), color = BauleiterColors.teal, fontSize = 12.sp)
    }
}

/**
 * Home dashboard: welcome line, company invite code, the active projects as cards and the team
 * uploads not seen yet.
 */
@Composable
fun HomeScreen(
    displayName: String?,
    onOpenProject: (ExcelReadResult) -> Unit,
    onOpenProjectReadOnly: (ExcelReadResult) -> Unit,
    onOpenUpload: (NewTeamUpload) -> Unit,
    onNavigate: () -> Unit,
    authRepository: AuthRepository?,
    companyInfo: CompanyInfo?,
    syncFromCloudStatus: String?,
) {
    // Plain MutableState objects rather than delegates, because they are passed by reference to
    // the helpers that write into them.
    val savedProjects = remember { mutableStateOf<List<Project>>(emptyList()) }
    val isCheckingUploads = remember { mutableStateOf(false) }
    val uploadCheckError = remember { mutableStateOf<String?>(null) }
    val cloudSyncedProjectIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val teams = remember { mutableStateOf<List<Team>>(emptyList()) }
    val projectUploadStats = remember { mutableStateOf<Map<Long, ProjectUploadStats>>(emptyMap()) }
    val newTeamUploads = remember { mutableStateOf<List<NewTeamUpload>>(emptyList()) }
    val isMarkingUploadsSeen = remember { mutableStateOf(false) }
    val projectToArchive = remember { mutableStateOf<Project?>(null) }
    val isArchiving = remember { mutableStateOf(false) }
    val archiveError = remember { mutableStateOf<String?>(null) }
    // A delegate, unlike the others, because no helper receives it: only this composable and the
    // delete dialog's callbacks change it.
    var projectToRemove by remember { mutableStateOf<Project?>(null) }
    // Coroutines launched here are cancelled when HomeScreen leaves the composition.
    val scope = rememberCoroutineScope()
    val language = LocalAppLanguage.current

    // Passes the language read during this composition and no forceRefresh argument.
    suspend fun hydrate() = homeScreenSectionHydrate(
        authRepository, isCheckingUploads, uploadCheckError, cloudSyncedProjectIds, teams,
        projectUploadStats, newTeamUploads, language, savedProjects,
    )

    // Loads on entry, and again when the sidebar's sync from the cloud reports.
    LaunchedEffect(syncFromCloudStatus) { hydrate() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
    ) {
        // A null or blank name falls back to the greeting without a name.
        ScreenTitle(
            if (displayName.isNullOrBlank()) tr("welcomeBack") else tr("welcomeBackWithName", displayName),
            tr("homeSubtitle"),
        )
        syncFromCloudStatus?.let { Text(it, color = BauleiterColors.textMuted, fontSize = 12.sp) }
        Spacer(Modifier.height(18.dp))

        // The company card appears only once companyInfo is known. A blank company name is
        // replaced by a fallback text inside the description.
        if (companyInfo != null) {
            GlassCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Eyebrow(tr("eyebrowCompanyCode"))
                    MonoToken(companyInfo.inviteCode)
                    Text(
                        tr("companyCodeDescription", companyInfo.name.ifBlank { tr("yourCompanyFallback") }),
                        color = BauleiterColors.textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr("activeProjects"),
                Modifier.weight(1f),
                color = BauleiterColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.W700,
            )
            GhostButton(onClick = onNavigate) { Text(tr("viewAll")) }
        }
        Spacer(Modifier.height(8.dp))
        // Before the first load finishes, the list is empty, so this empty-state text also shows
        // briefly on entry.
        if (savedProjects.value.isEmpty()) {
            Text(tr("noSavedProjects"), color = BauleiterColors.textPrimary, fontSize = 14.sp)
            Text(tr("noSavedProjectsHint"), color = BauleiterColors.textMuted, fontSize = 13.sp)
        } else {
            // stats is null for any project missing from the map, and statsLoading mirrors the
            // shared checking flag for every card at once.
            savedProjects.value.forEach { project ->
                BauleiterProjectCard(
                    project = project,
                    stats = projectUploadStats.value[project.id],
                    isCloudSynced = project.id in cloudSyncedProjectIds.value,
                    statsLoading = isCheckingUploads.value,
                    onOpen = {
                        scope.launch {
                            // The chosen callback depends on the archived flag: archived projects
                            // go to the read-only opener.
                            homeScreenProjectImport(project) { data ->
                                if (project.archived) onOpenProjectReadOnly(data) else onOpenProject(data)
                            }
                        }
                    },
                    onArchive = { projectToArchive.value = project },
                    onRemove = { projectToRemove = project },
                    // Archiving is a cloud call, so only cloud-synced projects offer it.
                    canArchive = project.id in cloudSyncedProjectIds.value && !isArchiving.value,
                )
                Spacer(Modifier.height(10.dp))
            }
        }
        Spacer(Modifier.height(18.dp))

        GlassCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        tr("newUploads"),
                        Modifier.weight(1f),
                        color = BauleiterColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.W700,
                    )
                    // The count pill shows the size of the current list, even while a refresh is
                    // running.
                    if (newTeamUploads.value.isNotEmpty()) {
                        StatusPill(tr("newUploadsCount", newTeamUploads.value.size), StatusPillTone.Info)
                    }
                }
                Text(tr("newUploadsHint"), color = BauleiterColors.textMuted, fontSize = 12.sp)
                // The error line is shown in addition to whichever branch below is chosen, so it
                // can appear next to the old upload list.
                uploadCheckError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                when {
                    // Checking takes priority, so during any reload the list is replaced by the
                    // checking text, even if uploads were already loaded.
                    isCheckingUploads.value ->
                        Text(tr("checkingNewUploads"), color = BauleiterColors.textMuted, fontSize = 13.sp)
                    newTeamUploads.value.isEmpty() ->
                        Text(tr("noNewUploads"), color = BauleiterColors.textMuted, fontSize = 13.sp)
                    else -> {
                        // Bounded, because the page itself scrolls.
                        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                            newUploadsItemContent(newTeamUploads.value, onOpenUpload)
                        }
                        GhostButton(
                            onClick = {
                                scope.launch {
                                    // Receives the marking flag and the project, team and upload
                                    // states. The button below stays disabled and relabelled for
                                    // as long as that flag is true.
                                    homeScreenUploadsMarkSeen(
                                        authRepository,
                                        isMarkingUploadsSeen,
                                        savedProjects,
                                        teams,
                                        newTeamUploads,
                                    )
                                }
                            },
                            enabled = !isMarkingUploadsSeen.value,
                        ) {
                            Text(if (isMarkingUploadsSeen.value) tr("markAllSeenUpdating") else tr("markAllSeen"))
                        }
                    }
                }
            }
        }
    }

    // While archiving is true, outside dismissal does nothing and both buttons are disabled, so
    // the dialog stays open until the helper changes the state.
    projectToArchive.value?.let { pendingProject ->
        AlertDialog(
            onDismissRequest = {
                if (!isArchiving.value) {
                    // Clearing the pending project closes the dialog. The error is cleared too, so
                    // a later dialog starts without the old message.
                    projectToArchive.value = null
                    archiveError.value = null
                }
            },
            title = { Text(tr("archiveProjectTitle")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        tr("archiveProjectBody", pendingProject.sheetName),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    archiveError.value?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Gets the archive error, archiving flag and pending-project states
                            // plus the same states hydration fills, so it can change all of them
                            // from this one launch.
                            archiveProject(
                                authRepository, language, pendingProject, archiveError, isArchiving, projectToArchive,
                                isCheckingUploads, uploadCheckError, cloudSyncedProjectIds, teams, projectUploadStats,
                                newTeamUploads, savedProjects,
                            )
                        }
                    },
                    enabled = !isArchiving.value,
                ) { Text(if (isArchiving.value) tr("archiving") else tr("archive")) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        projectToArchive.value = null
                        archiveError.value = null
                    },
                    enabled = !isArchiving.value,
                ) { Text(tr("common.cancel")) }
            },
        )
    }

    // After a successful delete, the dialog is closed first and then a full reload runs, which
    // reloads the local project list.
    projectToRemove?.let { pendingProject ->
        ProjectDeleteDialog(
            project = pendingProject,
            authRepository = authRepository,
            onDismiss = { projectToRemove = null },
            onDeleted = {
                projectToRemove = null
                scope.launch { hydrate() }
            },
        )
    }
}
