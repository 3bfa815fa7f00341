/*
 * Shows the user's saved projects as a card grid of one or two columns, with actions to manage
 * shares, share a link, export, import, sync from the cloud, archive and delete. ProjectsScreen
 * keeps all screen state in remembered MutableState holders and passes the holders themselves to
 * suspend helpers for refresh, import, sync and archive, so whatever those helpers write is shown
 * on the next recomposition. A refresh runs once when the screen enters composition and again
 * after a deletion. The archive and delete confirmations are dialogs driven by a pending-project
 * state that is null while no dialog shows.
 */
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
import de.norvivio.bauleiter.ui.components.BauleiterProjectCard
import de.norvivio.bauleiter.ui.components.GhostButton
import de.norvivio.bauleiter.ui.components.PrimaryButton
import de.norvivio.bauleiter.ui.components.ScreenTitle
import de.norvivio.bauleiter.ui.theme.BauleiterColors

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.launch

/**
 * authRepository may be null and is passed unchanged to every helper and dialog that takes it;
 * onOpenProject receives the ExcelReadResult of the project to open, and onManageShares does
 * nothing unless a caller supplies it.
 */
@Composable
fun ProjectsScreen(
    authRepository: AuthRepository?,
    onOpenProject: (ExcelReadResult) -> Unit,
    onManageShares: () -> Unit = {},
) {
    // Holders, because the refresh, sync, import and archive helpers write them.
    val savedProjectsState = remember { mutableStateOf<List<Project>>(emptyList()) }
    // The delegated read subscribes this composition to the holder, so a write by a helper through
    // savedProjectsState triggers recomposition.
    val savedProjects by savedProjectsState
    // This holder and the next have no delegate and are read through .value where needed; a read
    // during composition still subscribes to later writes.
    val cloudSyncedProjectIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val projectUploadStats = remember { mutableStateOf<Map<Long, ProjectUploadStats>>(emptyMap()) }
    // Starts true, so the first frame, before refresh has filled the list, shows the spinner
    // rather than the no-projects text.
    val isLoadingStatsState = remember { mutableStateOf(true) }
    val isLoadingStats by isLoadingStatsState
    // Non-null while the delete dialog is open; set by a card's remove callback and cleared on
    // dismiss or after deletion.
    var projectToRemove by remember { mutableStateOf<Project?>(null) }
    // Non-null while the archive dialog is open; the holder itself goes to SetProjectToArchive and
    // ArchiveProjectAction.
    val projectToArchiveState = remember { mutableStateOf<Project?>(null) }
    var projectToArchive by projectToArchiveState
    // While true, both archive dialog buttons are disabled and outside dismissal is ignored.
    val isArchivingState = remember { mutableStateOf(false) }
    val isArchiving by isArchivingState
    val archiveErrorState = remember { mutableStateOf<String?>(null) }
    var archiveError by archiveErrorState
    // While true the sync button is disabled, so a second tap cannot launch another sync while one
    // is shown as running.
    val isSyncingState = remember { mutableStateOf(false) }
    val isSyncing by isSyncingState
    val syncMessageState = remember { mutableStateOf<String?>(null) }
    val syncMessage by syncMessageState
    // The import and export messages are plain local vars because only this function writes them;
    // the sync message is written by a helper and so needs a holder.
    var importMessage by remember { mutableStateOf<String?>(null) }
    var exportMessage by remember { mutableStateOf<String?>(null) }
    var showShareDialog by remember { mutableStateOf(false) }

    // Coroutines launched from buttons and dialogs run in this scope, which is cancelled when
    // ProjectsScreen leaves composition.
    val scope = rememberCoroutineScope()
    val language = LocalAppLanguage.current

    // Rebuilt on every recomposition, but each instance wraps the same remembered holders, so
    // whichever instance runs updates the current state.
    val refresh = ProjectsRefreshAction(authRepository, isLoadingStatsState, cloudSyncedProjectIds, projectUploadStats, savedProjectsState)

    // Keyed on Unit, the effect runs refresh once when the screen enters composition and not on
    // later recompositions; leaving composition cancels it.
    LaunchedEffect(Unit) {
        refresh()
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
    ) {
        // The trailing lambda holds the action buttons; FlowRow moves buttons onto further lines
        // when they do not fit the width it gets.
        ScreenTitle(tr("projectsTitle"), tr("projectsSubtitle")) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                GhostButton(onClick = onManageShares) {
                    Icon(Icons.Default.People, contentDescription = null, modifier = Modifier.size(16.dp))
                    Text(tr("manageShares"))
                }
                GhostButton(onClick = { showShareDialog = true }) {
                    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp))
                    Text(tr("shareLink"))
                }
                // Export runs directly in the click handler, not in a coroutine; on success the
                // result message is inserted into the translated exportSuccess text, on failure it
                // is shown unchanged.
                GhostButton(onClick = {
                    val result = exportBauleiterExcel("Bauleiter", BAULEITER_EXCEL_HEADERS, emptyList())
                    exportMessage = if (result.success) translate(language, "exportSuccess", result.message) else result.message
                }) {
                    Icon(Icons.Default.FileDownload, contentDescription = null, modifier = Modifier.size(16.dp))
                    Text(tr("exportExcel"))
                }
                // readBauleiterExcel is called directly in the click handler, and a null result is
                // reported with the importFailedNoFile text. The old message is cleared first so
                // it does not linger beside a new outcome.
                GhostButton(onClick = {
                    importMessage = null
                    val result = readBauleiterExcel()
                    if (result != null) {
                        // Persisted before the refresh so the imported project is in the reloaded
                        // list. The project opens once it is saved to the cloud.
                        scope.launch {
                            persistBauleiterData(result)
                            // Gets the same holders as the refresh, plus onOpenProject for opening
                            // the imported result.
                            saveProjectAndOpen(authRepository, onOpenProject, result, cloudSyncedProjectIds, isLoadingStatsState, projectUploadStats, savedProjectsState)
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
                            // Sync receives the language and syncMessageState, so any status text
                            // it writes appears in the message list under the title.
                            syncFromCloud(authRepository, language, syncMessageState, isSyncingState, savedProjectsState, isLoadingStatsState, cloudSyncedProjectIds, projectUploadStats)
                        }
                    },
                    enabled = !isSyncing,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp),
                ) {
                    // The spinner and the refresh icon swap places, each with its own spacer, and
                    // the label switches between the syncing and sync texts.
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

        // Each non-null message gets its own line, always in the order sync, import, export, and
        // stays until something overwrites or clears it.
        listOfNotNull(syncMessage, importMessage, exportMessage).forEach { msg ->
            Text(
                msg,
                modifier = Modifier.padding(bottom = 8.dp),
                color = BauleiterColors.textMuted,
                fontSize = 12.sp,
            )
        }

        // The spinner shows only while nothing is listed yet; once projects exist, a reload keeps
        // the grid visible and hands isLoadingStats to each card instead.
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
            // BoxWithConstraints supplies the maxWidth used for the column count below.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Adding one gap to the width lets two 360dp slots fit once their gap is counted:
                // 708dp gives 720/360 = 2 columns, 700dp gives 1.97 which truncates to 1, 300dp
                // gives 0 which max raises to 1, and min caps wide screens at 2.
                val gap = 12.dp
                // One or two columns, depending on the available width
                val columns = max(1, min(2, ((maxWidth + gap).value / 360f).toInt()))
                // Ceiling division: 5 projects in 2 columns give (5 + 1) / 2 = 3 rows; an empty
                // list never reaches this branch.
                val rows = (savedProjects.size + columns - 1) / columns
                // A lazy grid inside a verticalScroll column needs a bounded height, because
                // Compose rejects a lazy layout measured with infinite height in its scroll
                // direction. Each row gets a fixed 200dp, so 3 rows give 600dp, with no separate
                // term for the gaps.
                val height = (rows * 200).dp

                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(height),
                    verticalArrangement = Arrangement.spacedBy(gap),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                ) {
                    // Project ids serve as item keys, which must be unique or the lazy grid
                    // throws; each card looks up its stats and cloud-sync flag by id, and only
                    // projects not yet archived offer archiving.
                    items(savedProjects, key = { it.id }) { project ->
                        BauleiterProjectCard(
                            project = project,
                            stats = projectUploadStats.value[project.id],
                            isCloudSynced = project.id in cloudSyncedProjectIds.value,
                            statsLoading = isLoadingStats,
                            onOpen = OpenProjectAction(scope, project, onOpenProject),
                            onArchive = SetProjectToArchive(project, projectToArchiveState),
                            onRemove = { projectToRemove = project },
                            canArchive = !project.archived,
                        )
                    }
                }
            }
        }
    }

    // The delete dialog shows while a project is pending; after a deletion it closes and a refresh
    // is launched in the screen scope.
    projectToRemove?.let { pendingProject ->
        ProjectDeleteDialog(
            project = pendingProject,
            authRepository = authRepository,
            onDismiss = { projectToRemove = null },
            onDeleted = {
                projectToRemove = null
                scope.launch { refresh() }
            },
        )
    }

    // pendingProject is the non-null value read in this composition, so the dialog text and the
    // archive call both use that project.
    projectToArchive?.let { pendingProject ->
        AlertDialog(
            onDismissRequest = {
                if (!isArchiving) {
                    // Clearing the error too means the next archive dialog opens without the
                    // previous failure text.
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
                            // A new ArchiveProjectAction is built and invoked inside the
                            // coroutine; it gets the holders this dialog reads, so any busy flag,
                            // error or pending-project change it writes shows here on
                            // recomposition.
                            ArchiveProjectAction(
                                authRepository, language, pendingProject, archiveErrorState, isArchivingState, projectToArchiveState,
                                isLoadingStatsState, cloudSyncedProjectIds, projectUploadStats, savedProjectsState,
                            )()
                        }
                    },
                    enabled = !isArchiving,
                ) { Text(if (isArchiving) tr("archiving") else tr("archive")) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        if (!isArchiving) {
                            // Same reset as outside dismissal, under the same guard, although the
                            // button is also disabled while archiving.
                            projectToArchive = null
                            archiveError = null
                        }
                    },
                    enabled = !isArchiving,
                ) { Text(tr("common.cancel")) }
            },
        )
    }

    // Before the first fetch the set is empty, so no project counts as synced.
    if (showShareDialog) {
        // Receives the current list and the set's value as of this composition; a later write to
        // either holder recomposes and passes the new values.
        ProjectShareDialog(
            projects = savedProjects,
            cloudSyncedProjectIds = cloudSyncedProjectIds.value,
            authRepository = authRepository,
            onDismiss = { showShareDialog = false },
        )
    }
}
