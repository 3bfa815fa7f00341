/*
 * Lists the archived projects, loaded once when the screen enters composition, and lets the user
 * open, restore or delete each one. Tapping a card loads that project's data in a coroutine and
 * hands it to onOpenProject. Restore and delete each use a nullable state holding the chosen
 * project: a non-null value shows the matching dialog, and null hides it. After a successful
 * restore, the entry is filtered out of the local list. After a deletion, the list is reloaded
 * through refresh. Both paths call onProjectsChanged.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.loadProjectData
import de.norvivio.bauleiter.excel.loadArchivedProjects
import de.norvivio.bauleiter.i18n.LocalAppLanguage
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.components.GlassCard
import de.norvivio.bauleiter.ui.components.ScreenTitle
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.ui.theme.BauleiterShapes
import kotlinx.coroutines.launch

/**
 * Übersicht über archivierte Projekte. Tap auf ein Projekt öffnet es über
 * `onOpenProject`; Wiederherstellen und Löschen laufen jeweils über einen
 * Bestätigungsdialog.
 */
@Composable
internal fun ArchiveScreen(
    authRepository: AuthRepository?,
    onBack: () -> Unit,
    onOpenProject: (ExcelReadResult) -> Unit,
    onProjectsChanged: () -> Unit = {},
) {
    // Starts empty, so the empty state is shown until the first load in LaunchedEffect completes,
    // and whenever the archive really is empty.
    var archivedProjects by remember { mutableStateOf<List<Project>>(emptyList()) }
    // These two selections double as dialog visibility. They are kept as State objects rather than
    // delegated properties, so the remembered click lambdas can write through .value.
    val projectToUnarchive = remember { mutableStateOf<Project?>(null) }
    val projectToDelete = remember { mutableStateOf<Project?>(null) }
    // Both are written only through the setBusy and setError callbacks of unarchiveProject. While
    // busy, the confirm button is disabled and every way of closing the dialog is ignored.
    var isUnarchiving by remember { mutableStateOf(false) }
    var unarchiveError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val lang = LocalAppLanguage.current

    // Lädt die archivierten Projekte neu.
    suspend fun refresh() {
        archivedProjects = loadArchivedProjects()
    }

    // The Unit key runs the load once on entering composition and not on recomposition. Later
    // changes to the list come only from the restore and delete handlers.
    LaunchedEffect(Unit) {
        refresh()
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
    ) {
        ScreenTitle(tr("archiveTitle"), tr("archiveSubtitle"))
        Spacer(Modifier.height(18.dp))

        if (archivedProjects.isEmpty()) {
            ArchiveEmptyState()
        } else {
            // Each callback is remembered with the project as a key. If the list shrinks, a card
            // now at the same position gets lambdas for its new project, not for the project that
            // used to be there.
            archivedProjects.forEach { project ->
                val openProject: () -> Unit = remember(scope, project, onOpenProject) {
                    {
                        // The result is forwarded only when loadProjectData returns non-null. On
                        // null, the tap does nothing and no message is shown.
                        scope.launch {
                            val result = loadProjectData(project.id)
                            if (result != null) onOpenProject(result)
                        }
                    }
                }
                // These only record the selection. The actual work happens in the dialogs further
                // down.
                val onUnarchive = remember(project) { { projectToUnarchive.value = project } }
                val onDelete = remember(project) { { projectToDelete.value = project } }
                ArchivedProjectCard(
                    project = project,
                    onOpen = openProject,
                    onUnarchive = onUnarchive,
                    onDelete = onDelete,
                )
                Spacer(Modifier.height(10.dp))
            }
        }
    }

    // Shown as long as a project is selected for restore. Clearing the selection closes the
    // dialog.
    projectToUnarchive.value?.let { project ->
        AlertDialog(
            onDismissRequest = {
                if (!isUnarchiving) {
                    // Clearing the error together with the selection means a dialog opened later
                    // for another project does not show the old message.
                    projectToUnarchive.value = null
                    unarchiveError = null
                }
            },
            title = { Text(tr("unarchiveProjectTitle")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The sheet name is passed as the argument of the translated text.
                    Text(tr("unarchiveProjectBody", project.sheetName))
                    unarchiveError?.let { err ->
                        Text(
                            err,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                val doUnarchive: () -> Unit = remember(scope, authRepository, lang, project, onProjectsChanged) {
                    {
                        scope.launch {
                            // The callbacks are the only way results reach this screen. onSuccess
                            // closes the dialog and drops the entry by id. Restoring B from the
                            // list A, B, C leaves A, C without calling loadArchivedProjects again.
                            // The lambda is keyed on lang, so the language passed along matches
                            // the current UI language.
                            unarchiveProject(
                                authRepository = authRepository,
                                language = lang,
                                projectId = project.id,
                                setError = { unarchiveError = it },
                                setBusy = { isUnarchiving = it },
                                onSuccess = {
                                    onProjectsChanged()
                                    projectToUnarchive.value = null
                                    // The unarchived entry is removed locally instead of reloading.
                                    archivedProjects = archivedProjects.filterNot { it.id == project.id }
                                    unarchiveError = null
                                },
                            )
                        }
                    }
                }
                TextButton(onClick = doUnarchive, enabled = !isUnarchiving) {
                    // The label changes while the request is running, and the button stays
                    // disabled until setBusy clears the flag.
                    Text(if (isUnarchiving) tr("restoring") else tr("unarchive"))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        if (!isUnarchiving) {
                            // This is the same guard as in onDismissRequest. The button is also
                            // disabled while busy, so the check and the enabled flag agree.
                            projectToUnarchive.value = null
                            unarchiveError = null
                        }
                    },
                    enabled = !isUnarchiving,
                ) { Text(tr("common.cancel")) }
            },
        )
    }

    // Unlike restore, a successful delete reloads the whole list. The selection is cleared first
    // so the dialog closes right away.
    projectToDelete.value?.let { project ->
        ProjectDeleteDialog(
            project = project,
            authRepository = authRepository,
            fromArchive = true,
            onDismiss = { projectToDelete.value = null },
            onDeleted = {
                projectToDelete.value = null
                scope.launch {
                    // refresh is a suspend function, which is why both calls run inside
                    // scope.launch instead of directly in the callback.
                    onProjectsChanged()
                    refresh()
                }
            },
        )
    }
}

/**
 * Placeholder card shown instead of the list when archivedProjects is empty. It has a star icon, a
 * title and a hint text, all centered.
 */
@Composable
private fun ArchiveEmptyState() {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(BauleiterShapes.cardLarge)
            .background(BauleiterColors.surface.copy(alpha = 0.6f))
            .padding(horizontal = 24.dp, vertical = 90.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(BauleiterColors.surfaceTint),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Star,
                    contentDescription = null,
                    modifier = Modifier.size(38.dp),
                    tint = BauleiterColors.teal,
                )
            }
            Spacer(Modifier.height(18.dp))
            Text(
                tr("noArchivedProjects"),
                color = BauleiterColors.teal,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                tr("noArchivedProjectsHint"),
                color = BauleiterColors.textSecondary,
                fontSize = 13.5.sp,
            )
        }
    }
}

/**
 * One row per archived project. Tapping anywhere on the card opens the project, and the two
 * buttons on the right only report the restore or delete choice back to ArchiveScreen.
 */
@Composable
private fun ArchivedProjectCard(
    project: Project,
    onOpen: () -> Unit,
    onUnarchive: () -> Unit,
    onDelete: () -> Unit,
) {
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the buttons do not need, so long
            // sheet names cannot push the buttons off the card.
            Column(Modifier.weight(1f)) {
                Text(
                    project.sheetName,
                    color = BauleiterColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(2.dp))
                // Without an archive timestamp, only the plain label is shown. Otherwise the
                // formatted date is inserted into the translated text.
                val dateSubtitle = if (project.archivedAt == null) {
                    tr("archivedLabel")
                } else {
                    tr("archivedWithDate", formatDateFromMillis(project.archivedAt))
                }
                Text(dateSubtitle, color = BauleiterColors.textMuted, fontSize = 12.5.sp)
                Spacer(Modifier.height(2.dp))
                Text(
                    tr("archivedReadOnlyHint"),
                    color = BauleiterColors.teal,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both buttons only call the passed callbacks. The confirmation and the work
                // itself happen in the dialogs of ArchiveScreen.
                TextButton(onClick = onUnarchive) { Text(tr("unarchive")) }
                TextButton(
                    onClick = onDelete,
                    colors = ButtonDefaults.textButtonColors(contentColor = BauleiterColors.error),
                ) { Text(tr("delete")) }
            }
        }
    }
}
