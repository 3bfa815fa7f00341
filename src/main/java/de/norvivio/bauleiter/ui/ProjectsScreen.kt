package de.norvivio.bauleiter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.BAULEITER_EXCEL_HEADERS
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.exportBauleiterExcel
import de.norvivio.bauleiter.excel.loadProjects
import de.norvivio.bauleiter.excel.persistBauleiterData
import de.norvivio.bauleiter.excel.readBauleiterExcel
import de.norvivio.bauleiter.excel.reconcileLocalArchiveFlags
import de.norvivio.bauleiter.firestore.fetchCloudSyncedProjectIds
import de.norvivio.bauleiter.firestore.fetchFirestoreProjectArchiveStatus
import de.norvivio.bauleiter.firestore.listTeams
import de.norvivio.bauleiter.i18n.LocalAppLanguage
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.notifications.ProjectUploadStats
import de.norvivio.bauleiter.notifications.loadProjectUploadStats
import de.norvivio.bauleiter.ui.components.GhostButton
import de.norvivio.bauleiter.ui.components.PrimaryButton
import de.norvivio.bauleiter.ui.components.ScreenTitle
import de.norvivio.bauleiter.ui.theme.BauleiterColors

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.launch

@Composable
fun ProjectsScreen(
    authRepository: AuthRepository?,
    onOpenProject: (ExcelReadResult) -> Unit,
    onManageShares: () -> Unit = {},
) {
    var savedProjects by remember { mutableStateOf<List<Project>>(emptyList()) }
    // Null means no successful fetch yet, which is kept apart from an empty set. The share dialog
    // maps null to empty.
    var cloudSyncedProjectIds by remember { mutableStateOf<Set<Long>?>(null) }
    var projectUploadStats by remember { mutableStateOf<Map<Long, ProjectUploadStats>>(emptyMap()) }
    // Starts true, so the first frame shows the loading row instead of the empty-list text before
    // the first refresh finishes.
    var isLoadingStats by remember { mutableStateOf(true) }
    var projectToRemove by remember { mutableStateOf<Project?>(null) }
    var projectToArchive by remember { mutableStateOf<Project?>(null) }
    var isArchiving by remember { mutableStateOf(false) }
    var archiveError by remember { mutableStateOf<String?>(null) }
    var isSyncing by remember { mutableStateOf(false) }
    var syncMessage by remember { mutableStateOf<String?>(null) }
    var importMessage by remember { mutableStateOf<String?>(null) }
    var exportMessage by remember { mutableStateOf<String?>(null) }
    var showShareDialog by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val language = LocalAppLanguage.current

    // Builds the new list, cloud IDs and stats in locals and assigns them together at the end, so
    // the screen never shows a list from one load next to stats from another. A fetch that fails
    // or has no token keeps the previous value instead of clearing it.
    suspend fun refresh() {
        isLoadingStats = true
        // Falls back to the cached token of the current user when the refresh returns null. It
        // stays null without an auth repository, which skips all cloud steps below.
        var token = if (authRepository != null) {
            authRepository.refreshIdToken() ?: authRepository.currentUser.value?.idToken
        } else {
            null
        }

        var nextProjects = loadProjects()
        // Starts from the current state, so a failed cloud fetch keeps the last known IDs and
        // stats rather than wiping them.
        var nextCloudIds = cloudSyncedProjectIds
        var nextStats = projectUploadStats

        if (authRepository != null && token != null) {
            fetchCloudSyncedProjectIds(token).onSuccess { nextCloudIds = it }
            // Archive flags from Firestore are written into local storage first and the list is
            // reloaded, so isArchived follows the cloud. If the status fetch fails, the list
            // loaded above stays as it is.
            val statusResult = fetchFirestoreProjectArchiveStatus(token)
            if (statusResult.isSuccess) {
                reconcileLocalArchiveFlags(statusResult.getOrThrow())
                nextProjects = loadProjects()
            }
            // With no projects, stats are cleared without any team or stats request.
            if (nextProjects.isEmpty()) {
                nextStats = emptyMap()
            } else {
                val uid = authRepository.currentUser.value?.uid
                // A failed team lookup gives an empty team list, and stats are still loaded
                // without teams.
                val teams = listTeams(token, uid).getOrElse { emptyList() }
                loadProjectUploadStats(nextProjects, teams, token).onSuccess { nextStats = it }
            }
        }

        savedProjects = nextProjects
        cloudSyncedProjectIds = nextCloudIds
        projectUploadStats = nextStats
        isLoadingStats = false
    }

    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        refresh()
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
    ) {
        ScreenTitle(tr("projectsTitle"), tr("projectsSubtitle")) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                GhostButton(onClick = onManageShares) {
                    Icon(Icons.Default.People, contentDescription = null, modifier = Modifier.size(16.dp))
                    Text(tr("shares.manageAllTitle"))
                }
                GhostButton(onClick = { showShareDialog = true }) {
                    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp))
                    Text(tr("shares.quickShare"))
                }
                // Exports a workbook with the headers and no data rows. On success the result
                // message is wrapped in the success text. On failure it is shown as is.
                GhostButton(onClick = {
                    val result = exportBauleiterExcel("Bauleiter", BAULEITER_EXCEL_HEADERS, emptyList())
                    exportMessage = if (result.success) translate(language, "exportSuccess", result.message) else result.message
                }) {
                    Icon(Icons.Default.FileDownload, contentDescription = null, modifier = Modifier.size(16.dp))
                    Text(tr("exportExcel"))
                }
                // Clears an earlier import message so a previous failure does not stay on screen
                // after a new attempt.
                GhostButton(onClick = {
                    importMessage = null
                    val result = readBauleiterExcel()
                    if (result != null) {
                        // Persisted before the refresh so the imported project is in the reloaded
                        // list. The project opens only after that refresh finishes.
                        persistBauleiterData(result)
                        scope.launch {
                            refresh()
                            onOpenProject(result)
                        }
                    } else {
                        importMessage = translate(language, "importFailedNoFile")
                    }
                }) {
                    Icon(Icons.Default.FileUpload, contentDescription = null, modifier = Modifier.size(16.dp))
                    Text(tr("importExcel"))
                }
                PrimaryButton(
                    onClick = {
                        scope.launch {
                            // Without an auth repository this returns before isSyncing is set, so
                            // the button stays enabled.
                            if (authRepository == null) {
                                syncMessage = translate(language, "signInRequired")
                                return@launch
                            }
                            isSyncing = true
                            syncMessage = null
                            val token = authRepository.getValidIdToken()
                            // Every early return resets isSyncing, or the button would stay
                            // disabled.
                            if (token == null) {
                                syncMessage = translate(language, "syncFailed", translate(language, "signInRequired"))
                                isSyncing = false
                                return@launch
                            }
                            val result = downloadAllCloudProjects(token)
                            if (result.isSuccess) {
                                val data = result.getOrThrow()
                                // Cloud data is persisted before loadProjects, so the reload
                                // includes the downloaded projects. The synced IDs are replaced by
                                // the ones from this download.
                                persistCloudProjectData(data)
                                savedProjects = loadProjects()
                                cloudSyncedProjectIds = data.uploadedProjectIds
                                // If loading stats fails here, the previous stats are kept.
                                loadProjectUploadStats(savedProjects, data.teams, token)
                                    .onSuccess { projectUploadStats = it }
                                // Only emailLink providers are used. An empty match becomes null,
                                // so seedFromTeams never receives an empty list. A missing user
                                // also gives null.
                                val uids = authRepository.currentUser.value?.linkedProviders
                                    ?.filter { it.providerId == "emailLink" }
                                    ?.map { it.uid }
                                seedFromTeams(data.teams, uids?.ifEmpty { null })
                                syncMessage = translate(language, "syncSuccess", data.projectCount)
                            } else {
                                // An exception without a message falls back to the generic error
                                // text.
                                syncMessage = translate(
                                    language,
                                    "syncFailed",
                                    result.exceptionOrNull()?.message ?: translate(language, "common.error"),
                                )
                            }
                            // Runs after both the success and failure branches.
                            isSyncing = false
                        }
                    },
                    enabled = !isSyncing,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp),
                ) {
                    if (isSyncing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                        Spacer(Modifier.width(8.dp))
                    } else {
                        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        if (isSyncing) tr("syncing") else tr("syncFromCloud"),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.W700,
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))

        // Messages are shown in a fixed order: sync, import, export. Null ones are skipped.
        listOfNotNull(syncMessage, importMessage, exportMessage).forEach { msg ->
            Text(
                msg,
                modifier = Modifier.padding(bottom = 8.dp),
                color = BauleiterColors.textMuted,
                fontSize = 12.sp,
            )
        }

        // The spinner only replaces an empty list. During later refreshes the existing cards stay
        // visible.
        if (isLoadingStats && savedProjects.isEmpty()) {
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Text(tr("common.loading"), color = BauleiterColors.textMuted, fontSize = 13.sp)
            }
        } else if (savedProjects.isEmpty()) {
            Text(tr("noProjectsYet"), color = BauleiterColors.textMuted, fontSize = 13.sp)
        } else {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // The gap is used both for grid spacing and in the column count. For example,
                // 708dp wide: (708 + 12) / 360 = 2 columns. At 600dp: 612 / 360 gives 1. The
                // result is always clamped to 1..2.
                val gap = 12.dp
                // One or two columns, depending on the available width
                val columns = max(1, min(2, ((maxWidth + gap).value / 360f).toInt()))
                // Ceiling division: 5 projects in 2 columns gives 3 rows.
                val rows = (savedProjects.size + columns - 1) / columns
                // The grid sits inside a vertically scrolling Column, and a lazy grid cannot take
                // an unbounded height there, so it gets a fixed 200dp per row. For example, 3 rows
                // give 600dp. Spacing between rows is not added.
                val height = (rows * 200).dp

                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(height),
                    verticalArrangement = Arrangement.spacedBy(gap),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                ) {
                    // Keys must be unique within the list, and the lazy grid throws on duplicate
                    // keys. Keying by id keeps each card's state with its project when items are
                    // removed or reordered.
                    items(savedProjects, key = { it.id }) { project ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, BauleiterColors.border),
                            colors = CardDefaults.cardColors(containerColor = BauleiterColors.bgCard),
                        ) {
                            Column(
                                modifier = Modifier.padding(18.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                TextButton(
                                    onClick = {
                                        scope.launch {
                                            // If the project data cannot be loaded, nothing opens
                                            // and no message is shown.
                                            val data = loadProjectData(project) ?: return@launch
                                            onOpenProject(data)
                                        }
                                    },
                                    contentPadding = PaddingValues(0.dp),
                                ) {
                                    Text(
                                        project.sheetName,
                                        color = BauleiterColors.text,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.W700,
                                    )
                                }
                                // Projects without loaded stats pass null here.
                                Text(
                                    projectUploadStatusText(
                                        projectUploadStats[project.id],
                                        translateFn = { key, args -> translate(language, key, *args) },
                                    ),
                                    color = BauleiterColors.textMuted,
                                    fontSize = 12.sp,
                                )
                                if (project.isArchived) {
                                    Text(
                                        tr("projectArchivedBadge"),
                                        color = BauleiterColors.textMuted,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.W700,
                                    )
                                }
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    GhostButton(
                                        onClick = {
                                            scope.launch {
                                                val data = loadProjectData(project) ?: return@launch
                                                onOpenProject(data)
                                            }
                                        },
                                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                                    ) { Text(tr("open"), fontSize = 12.sp) }
                                    // Archived projects get no archive button, so archiving is
                                    // only offered once.
                                    if (!project.isArchived) {
                                        GhostButton(
                                            onClick = { projectToArchive = project },
                                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                                        ) { Text(tr("archive"), fontSize = 12.sp) }
                                    }
                                    DeleteButton(
                                        onClick = { projectToRemove = project },
                                        contentDescription = tr("delete"),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Deletion is handled by the dialog itself. On confirm, the pending project is cleared first
    // and the list is then refreshed.
    projectToRemove?.let { pendingProject ->
        ProjectDeleteDialog(
            project = pendingProject,
            authRepository = authRepository,
            showArchiveHint = false,
            onDismiss = { projectToRemove = null },
            onConfirm = {
                projectToRemove = null
                scope.launch { refresh() }
            },
        )
    }

    // The dialog stays open until archiving succeeds. On failure it remains up and shows the
    // error, so the user can retry.
    projectToArchive?.let { pendingProject ->
        AlertDialog(
            onDismissRequest = {
                if (!isArchiving) {
                    // Dismissing is ignored while a request runs, so the result cannot arrive
                    // after the dialog has closed.
                    projectToArchive = null
                    archiveError = null
                }
            },
            title = { Text(tr("archiveProjectTitle")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        tr("archiveProjectBody", pendingProject.sheetName),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    archiveError?.let { msg ->
                        Text(
                            msg,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Clears the previous error before a retry.
                            isArchiving = true
                            archiveError = null
                            archiveProjectAndSync(authRepository, pendingProject, archived = true)
                                .onSuccess {
                                    projectToArchive = null
                                    // Refreshes while isArchiving is still true. The flag is only
                                    // reset after the refresh returns.
                                    refresh()
                                }
                                .onFailure { e ->
                                    archiveError = e.message?.takeUnless { it.isBlank() }
                                        ?: translate(language, "projectArchiveFailed")
                                }
                            // Reached after both success and failure, which re-enables the
                            // buttons.
                            isArchiving = false
                        }
                    },
                    enabled = !isArchiving,
                ) { Text(if (isArchiving) tr("archiving") else tr("archive")) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        if (!isArchiving) {
                            projectToArchive = null
                            archiveError = null
                        }
                    },
                    enabled = !isArchiving,
                ) { Text(tr("cancel")) }
            },
        )
    }

    // A null cloud ID set is passed as empty, so before the first fetch no project counts as
    // synced.
    if (showShareDialog) {
        ProjectShareDialog(
            projects = savedProjects,
            cloudSyncedProjectIds = cloudSyncedProjectIds.orEmpty(),
            authRepository = authRepository,
            onDismiss = { showShareDialog = false },
        )
    }
}
