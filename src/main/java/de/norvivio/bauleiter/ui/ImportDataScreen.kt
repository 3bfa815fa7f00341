/*
 * Shows one project as three cards: its Wohnungen with checkboxes, the Fenster of the selected
 * Wohnungen, and the appointments already assigned, each with photo and PDF counts. Several
 * dialogs run over these cards: the assign wizard, completion, edit, delete, export team picker
 * and export progress. Most state is remembered under projectId, so opening another project starts
 * fresh. The assignments list is the hub. loadAppointments fills it, importDataSync and
 * ImportDataScreenDeleteSync write it back, and the photo-count and pending-upload effects rerun
 * whenever it changes. Long work is launched in the screen's coroutine scope, which is cancelled
 * when the screen leaves composition.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.layout.Box
import de.norvivio.bauleiter.i18n.LocalAppLanguage
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.ui.export.ExportProgressDialog
import de.norvivio.bauleiter.ui.export.ExportTeamPickerDialog
import de.norvivio.bauleiter.ui.export.exportableTeamsForWohnungen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Position
import de.norvivio.bauleiter.excel.loadAppointments
import de.norvivio.bauleiter.export.wohnungMieterLabel
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.WohnungPhotos
import de.norvivio.bauleiter.firestore.appointmentIdVariants
import de.norvivio.bauleiter.firestore.getWohnungPhotosBatch
import de.norvivio.bauleiter.firestore.resolveWohnungPhotos
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.notifications.appointmentUploadKey
import de.norvivio.bauleiter.notifications.totalPhotoCount
import de.norvivio.bauleiter.pdf.AbnahmeAddressMapper
import de.norvivio.bauleiter.ui.components.Eyebrow
import de.norvivio.bauleiter.ui.components.GhostButton
import de.norvivio.bauleiter.ui.components.GlassCard
import de.norvivio.bauleiter.ui.components.PrimaryButton
import de.norvivio.bauleiter.ui.components.SecondaryButton
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import kotlinx.coroutines.launch

/** A project opened from Projects, Home, Teams or (read-only) the Archive. */
@Composable
fun ImportDataScreen(
    data: ExcelReadResult,
    teams: List<Team>,
    teamsLoadError: String?,
    readOnly: Boolean,
    onBack: () -> Unit,
    authRepository: AuthRepository?,
    pendingUploadOpen: NewTeamUpload?,
    onUploadOpenConsumed: () -> Unit,
) {
    // Every state keyed with projectId below is dropped and recreated when another project is
    // shown in the same place, so selections, open dialogs and drafts never leak between projects.
    val projectId = data.project.id
    // Empty until the load effect finishes. The sync and delete helpers receive this holder and
    // replace its value, so the table, the status column and both effects follow their results.
    val assignments = remember(projectId) { mutableStateOf<List<AppointmentAssignment>>(emptyList()) }
    // Ids of the Wohnungen ticked in the first card. The Fenster card, the export button and the
    // drafts of the assign wizard all read from this set.
    val selectedWohnungIds = remember(projectId) { mutableStateOf<Set<Long>>(emptySet()) }
    // Passed to the sync and delete helpers, which raise and lower it; while it is true the
    // syncing line appears under the title.
    val isSyncing = remember(projectId) { mutableStateOf(false) }
    // Holds the last text the sync or delete helpers wrote; it stays on screen until one of them
    // replaces it.
    val syncMessage = remember(projectId) { mutableStateOf<String?>(null) }
    // Photo records keyed by cloud appointment id. A row finds its record through
    // resolveWohnungPhotos with all id variants of its appointment, so either id form can match.
    val photosById = remember(projectId) { mutableStateOf<Map<String, WohnungPhotos>>(emptyMap()) }
    // Set on every press of the assign button. The error at 281 shows only while the selection is
    // also empty, so ticking a Wohnung hides it without the flag being reset.
    var noWohnungSelected by remember(projectId) { mutableStateOf(false) }
    // The assign wizard: null = closed, 0 = team step, i = the i-th selected Wohnung.
    var assignStep by remember(projectId) { mutableStateOf<Int?>(null) }
    // Picked on the wizard's first step and reset to null each time the wizard opens. It is kept
    // after the wizard closes, so the completion dialog can still name the team.
    var assignTeam by remember(projectId) { mutableStateOf<Team?>(null) }
    // One draft per selected Wohnung; wizard step i edits the draft at index i - 1.
    var assignDrafts by remember(projectId) { mutableStateOf<List<AppointmentAssignment>>(emptyList()) }
    // A non-null value opens the completion dialog. It is set when the sync is launched, before
    // that sync has finished.
    var assignedCount by remember(projectId) { mutableStateOf<Int?>(null) }
    // A non-null value opens the edit dialog for that appointment.
    var toEdit by remember(projectId) { mutableStateOf<AppointmentAssignment?>(null) }
    // A non-null value opens the delete confirmation for that appointment.
    var toRemove by remember(projectId) { mutableStateOf<AppointmentAssignment?>(null) }
    // The appointment picked in the assigned list or opened from an upload; its detail shows over the screen.
    var detailAssignment by remember(projectId) { mutableStateOf<AppointmentAssignment?>(null) }
    // Not keyed by projectId, so the last token survives a project switch. It stays null until the
    // photo effect has obtained a token, and is handed to AppointmentDetail.
    var firebaseIdToken by remember { mutableStateOf<String?>(null) }
    // Excel + ZIP export: the team choice, then progress and result.
    var exportTeams by remember(projectId) { mutableStateOf<List<Team>?>(null) }
    // The export button's error text; it stays until the button is pressed again.
    var exportHint by remember(projectId) { mutableStateOf<String?>(null) }
    // These export holders are passed to ExportUploadsAction, which writes its progress and result
    // into them while ExportProgressDialog reads them.
    val exportResultMessage = remember(projectId) { mutableStateOf<String?>(null) }
    val exportIndeterminate = remember(projectId) { mutableStateOf(true) }
    val exportCurrent = remember(projectId) { mutableStateOf(0) }
    val exportTotal = remember(projectId) { mutableStateOf(0) }
    val exportProgressLabel = remember(projectId) { mutableStateOf("") }
    // Closed only through the progress dialog's onClose, so the result message stays visible after
    // the export ends.
    val showExportProgressDialog = remember(projectId) { mutableStateOf(false) }
    // While true, the export button is disabled and shows the exporting label.
    val isExportingZip = remember(projectId) { mutableStateOf(false) }
    // Coroutines launched here for sync, delete and export are cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Captured so that the export button's click handler can build its hint with translate.
    val language = LocalAppLanguage.current

    /** The appointment's team; one known only from the appointment stands by its e-mail. */
    fun teamOf(a: AppointmentAssignment): Team =
        teams.find { it.email.trim().equals(a.teamEmail.trim(), ignoreCase = true) }
            ?: Team(a.teamEmail, a.teamEmail, a.teamName)

    /** The cloud ids an appointment may have: by the team's uid where the team is known, else by e-mail. */
    fun idVariants(a: AppointmentAssignment): List<String> = appointmentIdVariants(projectId, teamOf(a), a)

    /** Saves [list] locally and syncs it; the screen's message and list follow. */
    suspend fun sync(list: List<AppointmentAssignment>) =
        importDataSync(list, authRepository, projectId, syncMessage, data, isSyncing, teams, assignments)

    /** Deletes [a] locally and in the cloud; the screen's message and list follow. */
    suspend fun deleteSync(a: AppointmentAssignment) =
        ImportDataScreenDeleteSync(projectId, a, authRepository, teams, data, isSyncing, syncMessage, assignments).run()

    // Replaces the list wholesale with the project's saved appointments, once per projectId.
    LaunchedEffect(projectId) { assignments.value = loadAppointments(projectId) }
    // Photo and PDF counts of the assigned list, fetched again whenever the list changes or a
    // detail (where uploads change) closes.
    LaunchedEffect(assignments.value, teams, detailAssignment == null) {
        // A refreshed token is preferred over the cached user's token. With no repository or no
        // token, the effect ends and photosById keeps its previous map.
        val token = authRepository?.let { it.refreshIdToken() ?: it.currentUser.value?.idToken }
            ?: return@LaunchedEffect
        // Stored for AppointmentDetail, so the detail reuses the token fetched here.
        firebaseIdToken = token
        // The request covers every id variant of every appointment, with duplicates removed. On
        // failure the map is left unchanged, so the old counts stay. The third key flips to true
        // when a detail closes, which makes the effect fetch again.
        getWohnungPhotosBatch(
            assignments.value.flatMap { idVariants(it) }.distinct(),
            token,
        ).onSuccess { photosById.value = it }
    }
    // An upload opened from Home or Teams picks its appointment once the list has it.
    LaunchedEffect(pendingUploadOpen, assignments.value) {
        // Nothing to open unless Home or Teams passed an upload.
        val upload = pendingUploadOpen ?: return@LaunchedEffect
        // The upload's key uses its own projectId, while the candidates use this screen's
        // projectId. An upload from another project therefore never matches and is left pending.
        val key = appointmentUploadKey(upload.projectId, upload.wohnungId, upload.dateMillis, upload.teamEmail)
        // If the upload's appointment is not in the list yet, for example while loadAppointments
        // is still running, the effect returns without consuming it. It tries again when
        // assignments changes.
        detailAssignment = assignments.value
            .find { appointmentUploadKey(projectId, it.wohnungId, it.dateMillis, it.teamEmail) == key }
            ?: return@LaunchedEffect
        // Called only after a match has opened the detail, so the caller can clear
        // pendingUploadOpen.
        onUploadOpenConsumed()
    }

    // The Box lets AppointmentDetail, placed after the Column, draw over the scrolling content in
    // the same area.
    Box(Modifier.fillMaxSize()) {
    // The whole screen scrolls as one column; the tables are plain rows, not lazy lists.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
    ) {
        // Returns to the Archive or to Projects; readOnly decides the label.
        TextButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = BauleiterColors.teal)
            Spacer(Modifier.width(6.dp))
            Text(
                if (readOnly) tr("importData.backArchive") else tr("importData.backProjects"),
                color = BauleiterColors.teal,
            )
        }
        // The eyebrow marks an archived project when readOnly is set.
        Eyebrow(if (readOnly) tr("importData.eyebrowArchivedProject") else tr("importData.eyebrowLocation"))
        Text(
            data.project.sheetName,
            color = BauleiterColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.W700,
        )
        // In read-only mode only the banner is added here; the assign button and the per-row
        // actions are hidden further down.
        if (readOnly) {
            Spacer(Modifier.height(8.dp))
            Text(tr("importData.readOnlyBanner"), color = BauleiterColors.amber, fontSize = 13.sp)
        }
        // Visible while a sync or delete helper holds isSyncing up.
        if (isSyncing.value) Text(
            tr("importData.syncingToFirebase"),
            color = BauleiterColors.textMuted,
            fontSize = 13.sp,
        )
        // Shows the last message written by a sync or delete helper.
        syncMessage.value?.let { Text(it, color = BauleiterColors.textSecondary, fontSize = 13.sp) }
        Spacer(Modifier.height(18.dp))

        // A snapshot of the selection for this composition. The click handlers below compute the
        // new set from this snapshot, not from the holder.
        val selected = selectedWohnungIds.value
        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        tr("importData.wohnungenSelectedHeader", data.wohnungen.size, selected.size),
                        Modifier.weight(1f),
                        fontWeight = FontWeight.W700,
                    )
                    // Selects every Wohnung of the project. There is no matching clear; rows are
                    // unticked one by one.
                    TextButton(onClick = { selectedWohnungIds.value = data.wohnungen.map { it.id }.toSet() }) {
                        Text(tr("importData.selectAll"))
                    }
                    // Read-only projects can export too.
                    SecondaryButton(
                        onClick = {
                            val pick = exportableTeamsForWohnungen(teams, assignments.value, selected)
                            exportHint = when {
                                // The empty-selection hint wins even when teams exist. Only a
                                // non-empty selection with an empty pick reports that no team
                                // fits. Without a hint, the picker opens with pick.
                                selected.isEmpty() -> translate(language, "importData.errorSelectAtLeastOneWohnung")
                                pick.isEmpty() -> translate(language, "importData.exportNoTeamsForSelection")
                                else -> null
                            }
                            if (exportHint == null) exportTeams = pick
                        },
                        enabled = !isExportingZip.value,
                    ) {
                        Text(
                            if (isExportingZip.value) tr("importData.exporting") else tr("importData.downloadExcelZip"),
                        )
                    }
                    // Assigning changes data, so the button is offered only for projects that are
                    // not read-only.
                    if (!readOnly) {
                        // For example, with Wohnungen 3 and 7 ticked this builds two drafts, and
                        // the wizard runs step 0 for the team, then steps 1 and 2.
                        PrimaryButton(onClick = {
                            noWohnungSelected = selected.isEmpty()
                            if (selected.isEmpty()) return@PrimaryButton
                            assignTeam = null
                            // Drafts start with every Fenster of the Wohnung and no date (0).
                            assignDrafts = data.wohnungen.filter { it.id in selected }.map { w ->
                                AppointmentAssignment(
                                    "",
                                    "",
                                    w.id,
                                    0,
                                    null,
                                    null,
                                    null,
                                    null,
                                    data.positionen.filter { it.wohnungId == w.id }.map { it.id },
                                )
                            }
                            assignStep = 0
                        }) { Text(tr("importData.assignAppointments")) }
                    }
                }
                // The export hint and the assign error can show together, one above the other.
                exportHint?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                // Needs both flags: a press with nothing selected, and a selection that is still
                // empty.
                if (noWohnungSelected && selected.isEmpty()) {
                    Text(
                        tr("importData.errorSelectAtLeastOneWohnung"),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                    )
                }
                // The 48 dp spacer stands in for the checkbox column, so the header cells line up
                // with the data rows.
                TableRow(header = true) {
                    Spacer(Modifier.width(48.dp))
                    Cell(tr("importData.colNachWohnung"))
                    Cell(tr("importData.colNummerGeschoss"))
                    Cell(tr("importData.colWohnungMieter"))
                    Cell(tr("importData.colVorname"))
                    Cell(tr("importData.colStatus"))
                }
                // Lists every Wohnung of the project, selected or not.
                data.wohnungen.forEach { wohnung ->
                    val isSelected = wohnung.id in selected
                    // Built from the snapshot: a selected row's toggle removes its id, any other
                    // row's toggle adds it.
                    val toggle = {
                        selectedWohnungIds.value = if (isSelected) selected - wohnung.id else selected + wohnung.id
                    }
                    // The row and its checkbox both call the same toggle, so a click anywhere on
                    // the row flips the selection.
                    TableRow(Modifier.clickable(onClick = toggle)) {
                        Checkbox(checked = isSelected, onCheckedChange = { toggle() })
                        Cell(wohnung.nachWohnung)
                        Cell(wohnung.nummerGeschoss)
                        Cell(wohnung.wohnungMieter)
                        Cell(wohnung.vorname ?: tr("importData.emptyCell"))
                        // A Wohnung counts as assigned when any appointment names it, whatever
                        // Fenster that appointment covers.
                        Cell(
                            if (assignments.value.any { it.wohnungId == wohnung.id }) tr("importData.statusAssigned")
                            else tr("importData.emptyCell"),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // Read-only projection of the selection; nothing here changes state.
        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                // Keeps data.positionen order, so the Fenster of different Wohnungen appear as
                // they stand in the source data.
                val fenster = data.positionen.filter { it.wohnungId in selected }
                if (selected.isEmpty()) {
                    Text(tr("importData.fenster"), fontWeight = FontWeight.W700)
                    Text(
                        tr("importData.selectWohnungenToSeeFenster"),
                        color = BauleiterColors.textMuted,
                        fontSize = 13.sp,
                    )
                } else {
                    // The header counts the Fenster across all selected Wohnungen.
                    Text(tr("importData.fensterSelectedHeader", fenster.size), fontWeight = FontWeight.W700)
                    TableRow(header = true) {
                        Cell(tr("importData.colNr"))
                        Cell(tr("importData.colMieter"))
                        Cell(tr("importData.colFloor"))
                        Cell(tr("importData.colBeschreibung"))
                        Cell(tr("importData.colTypMasse"))
                    }
                    // Each row looks up its own Wohnung for tenant and floor.
                    fenster.forEach { pos -> FensterRow(pos, data) }
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // The assigned appointments. Each row can open its detail, and outside read-only mode can
        // also be edited or removed.
        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                if (assignments.value.isEmpty()) {
                    Text(tr("importData.noAppointmentsAssigned"), color = BauleiterColors.textMuted, fontSize = 13.sp)
                } else {
                    Text(tr("importData.assignedWohnungenHeader", assignments.value.size), fontWeight = FontWeight.W700)
                    TableRow(header = true) {
                        Cell(tr("importData.sectionWohnung"))
                        Cell(tr("importData.fieldDate"))
                        Cell(tr("importData.colStart"))
                        Cell(tr("importData.colEnd"))
                        Cell(tr("importData.colPhotos"))
                        Cell(tr("importData.colPdf"))
                        // The 230 dp spacer reserves the width of the three action buttons, so
                        // header columns align with data rows. It appears only when the rows have
                        // buttons.
                        if (!readOnly) Spacer(Modifier.width(230.dp))
                    }
                    // Sorted by date ascending; sortedBy is stable, so appointments on the same
                    // day keep their stored order.
                    assignments.value.sortedBy { it.dateMillis }.forEach { a ->
                        val wohnung = data.wohnungen.find { it.id == a.wohnungId }
                        // Null when no id variant has a record; both count cells then show 0.
                        val photos = resolveWohnungPhotos(photosById.value, idVariants(a))
                        // The row equal to the open detail gets the tint; the comparison uses the
                        // appointment's equals.
                        TableRow(
                            Modifier
                                .background(
                                    if (a == detailAssignment) BauleiterColors.surfaceTint else Color.Transparent,
                                )
                                .clickable { detailAssignment = a },
                        ) {
                            Cell(
                                "${wohnung?.nachWohnung
                                    ?: tr("importData.wohnungIdFallback", a.wohnungId)}\n${a.teamName}",
                            )
                            Cell(formatDateFromMillis(a.dateMillis))
                            Cell(formatTimeOrNotSet(a.startHour, a.startMinute))
                            Cell(formatTimeOrNotSet(a.endHour, a.endMinute))
                            // Totals all photos of the record, where the next cell counts only its
                            // PDF links.
                            Cell((photos?.totalPhotoCount() ?: 0).toString())
                            Cell((photos?.urlsPdfs?.size ?: 0).toString())
                            // Read-only rows keep only the row click, which still opens the
                            // detail.
                            if (!readOnly) {
                                GhostButton(onClick = { detailAssignment = a }) { Text(tr("importData.actionUpload")) }
                                GhostButton(onClick = { toEdit = a }) { Text(tr("importData.actionEdit")) }
                                GhostButton(onClick = { toRemove = a }) { Text(tr("importData.actionRemove")) }
                            }
                        }
                    }
                }
            }
        }
    }
    detailAssignment?.let { a ->
        AppointmentDetail(
            data = data,
            assignment = a,
            team = teamOf(a),
            readOnly = readOnly,
            firebaseIdToken = firebaseIdToken,
            onClose = { detailAssignment = null },
        )
    }
    }

    // On confirm the picker closes first. Only appointments of selected Wohnungen whose team
    // e-mail matches a chosen team, ignoring case, go to the export.
    exportTeams?.let { pick ->
        ExportTeamPickerDialog(
            teams = pick,
            onConfirm = { chosen, kind ->
                exportTeams = null
                val selected = selectedWohnungIds.value
                val filtered = assignments.value.filter { a ->
                    a.wohnungId in selected && chosen.any { it.email.equals(a.teamEmail, ignoreCase = true) }
                }
                scope.launch {
                    // The action receives the progress and result holders and writes into them;
                    // the dialog at 419 reads them on each recomposition.
                    ExportUploadsAction(
                        teams, chosen, authRepository, projectId, filtered, data, kind, exportResultMessage,
                        exportIndeterminate, exportCurrent, exportTotal, exportProgressLabel, showExportProgressDialog,
                        isExportingZip, selectedWohnungIds,
                    ).execute()
                }
            },
            onDismiss = { exportTeams = null },
        )
    }
    // Stays open after the export ends, switching from progress to the result, until the user
    // closes it.
    if (showExportProgressDialog.value) {
        ExportProgressDialog(
            running = isExportingZip.value,
            indeterminate = exportIndeterminate.value,
            current = exportCurrent.value,
            total = exportTotal.value,
            label = exportProgressLabel.value,
            resultMessage = exportResultMessage.value,
            onClose = { showExportProgressDialog.value = false },
        )
    }

    // The wizard, shown while assignStep is non-null; team is read once per composition from
    // assignTeam.
    assignStep?.let { step ->
        val team = assignTeam
        // With two drafts, steps run 0, 1 and 2, and only step 2 is last, where the button assigns
        // instead of advancing.
        val last = step == assignDrafts.size
        // Dismissing or cancelling only closes the wizard; the drafts are rebuilt the next time it
        // opens.
        AlertDialog(
            onDismissRequest = { assignStep = null },
            title = {
                Text(
                    if (step == 0) tr("importData.assignSelectTeamTitle")
                    else tr("importData.assignWohnungStepTitle", step, assignDrafts.size),
                )
            },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Step 0 lists the teams and does not touch the drafts.
                    if (step == 0) {
                        Text(tr("importData.assignSelectTeamPrompt", assignDrafts.size))
                        // The teams load error is shown above whatever teams are available.
                        teamsLoadError?.let {
                            Text(
                                tr("importData.errorTeamsPrefix", it),
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 13.sp,
                            )
                        }
                        // With no teams the next button stays disabled, so the wizard cannot move
                        // past step 0.
                        if (teams.isEmpty()) Text(
                            tr("importData.noTeamsAvailable"),
                            color = BauleiterColors.textMuted,
                            fontSize = 13.sp,
                        )
                        // The whole row and its radio button both select the team.
                        teams.forEach { t ->
                            Row(
                                Modifier.fillMaxWidth().clickable { assignTeam = t },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Selection uses Team equality against the picked team.
                                RadioButton(selected = t == team, onClick = { assignTeam = t })
                                Text("${t.displayName} · ${t.email}", fontSize = 14.sp)
                            }
                        }
                    } else {
                        // step is at least 1 here, so index step - 1 is always a valid draft.
                        val draft = assignDrafts[step - 1]
                        // Replaces the whole list with a copy holding the new draft, so the state
                        // change triggers recomposition.
                        val update = { d: AppointmentAssignment ->
                            assignDrafts = assignDrafts.toMutableList().also { it[step - 1] = d }
                        }
                        // Every Fenster of the draft's Wohnung is offered, not only the ones in
                        // the draft.
                        val fenster = data.positionen.filter { it.wohnungId == draft.wohnungId }
                        // The heading is skipped when the Wohnung is not in the data.
                        data.wohnungen.find { it.id == draft.wohnungId }?.let {
                            Text("${it.nachWohnung} · ${wohnungMieterLabel(it)}", fontWeight = FontWeight.W700)
                        }
                        // Shows how many of the Wohnung's Fenster the draft covers.
                        Text(
                            tr("importData.fensterSelectedCount", draft.positionIds.size, fenster.size),
                            fontSize = 13.sp,
                        )
                        fenster.forEach { pos ->
                            val checked = pos.id in draft.positionIds
                            // Adds or removes this Fenster from the draft's positions through
                            // update.
                            val toggle = {
                                update(
                                    draft.copy(
                                        positionIds =
                                            if (checked) draft.positionIds - pos.id else draft.positionIds + pos.id,
                                    ),
                                )
                            }
                            // Appointments that already cover this Fenster (no positions = the whole Wohnung).
                            val others = assignments.value.filter {
                                it.wohnungId == pos.wohnungId && (it.positionIds.isEmpty() || pos.id in it.positionIds)
                            }
                            // The chosen team is checked first. If one of the covering
                            // appointments is already that team's, the row says already assigned;
                            // otherwise it names the first other team found.
                            val suffix = when {
                                // Before a team is picked, team?.email is null and never matches,
                                // so only the other-team suffix can appear.
                                others.any { it.teamEmail.equals(team?.email, ignoreCase = true) } ->
                                    tr("importData.alreadyAssignedSuffix")
                                others.isNotEmpty() -> tr("importData.alsoAssignedToSuffix", others.first().teamName)
                                else -> ""
                            }
                            Row(
                                Modifier.fillMaxWidth().clickable(onClick = toggle),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The checkbox and the row share one toggle.
                                Checkbox(checked = checked, onCheckedChange = { toggle() })
                                // The position number is converted with toInt, dropping any
                                // fraction, so 12.0 shows as 12.
                                Text(
                                    "${pos.position.toInt()}  ${pos.raum}  ${pos.beschreibung} $suffix",
                                    fontSize = 13.sp,
                                )
                            }
                        }
                        // Date and time edits go through the same update, so they land in this
                        // step's draft.
                        AppointmentTimeFields(draft, update)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!last) {
                            // Advancing does not check the draft; the enabled rule below blocks
                            // incomplete steps.
                            assignStep = step + 1
                        } else if (team != null) {
                            // Drafts start with empty team fields, so the chosen team is stamped
                            // on each only here, on the last step.
                            val newAssignments = assignDrafts.map {
                                it.copy(teamEmail = team.email, teamName = team.displayName)
                            }
                            // The wizard closes and the completion dialog opens before the sync
                            // finishes; failures show only through syncMessage.
                            assignStep = null
                            assignedCount = newAssignments.size
                            scope.launch {
                                // Runs in the screen scope, so leaving the screen cancels a sync
                                // still in progress.
                                sync(newAssignments)
                            }
                        }
                    },
                    // A team first; then each Wohnung needs a date and at least one Fenster.
                    enabled =
                        if (step == 0) team != null
                        else assignDrafts[step - 1].let { it.dateMillis > 0 && it.positionIds.isNotEmpty() },
                ) { Text(if (last) tr("importData.assign") else tr("common.next")) }
            },
            dismissButton = { TextButton(onClick = { assignStep = null }) { Text(tr("common.cancel")) } },
        )
    }

    // The completion dialog uses the team kept in assignTeam; a blank display name falls back to a
    // generic team text.
    assignedCount?.let { count ->
        AlertDialog(
            onDismissRequest = { assignedCount = null },
            title = { Text(tr("importData.assignmentCompleteTitle")) },
            text = {
                Text(
                    tr(
                        "importData.assignmentCompleteBody",
                        count,
                        assignTeam?.displayName?.ifBlank { null } ?: tr("importData.teamFallback"),
                    ),
                )
            },
            confirmButton = { TextButton(onClick = { assignedCount = null }) { Text(tr("common.done")) } },
        )
    }

    // edited is keyed by the original appointment, so opening another appointment starts from its
    // own values.
    toEdit?.let { original ->
        var edited by remember(original) { mutableStateOf(original) }
        // When the date changes, the button label and the warning change, and confirming deletes
        // the old appointment first.
        val dateChanged = edited.dateMillis != original.dateMillis
        AlertDialog(
            onDismissRequest = { toEdit = null },
            title = { Text(tr("importData.editStartEndTimeTitle")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Edits a local copy; nothing is saved until confirm.
                    AppointmentTimeFields(edited) { edited = it }
                    // Shown only when the picked date differs from the stored one.
                    if (dateChanged) Text(
                        tr("importData.editDateChangeWarning"),
                        color = BauleiterColors.amber,
                        fontSize = 13.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    toEdit = null
                    scope.launch {
                        // The date is part of the appointment's key, so a new date replaces the old appointment.
                        if (dateChanged) deleteSync(original)
                        // Runs after deleteSync in the same coroutine, so the delete has returned
                        // before the new appointment is saved.
                        sync(listOf(edited))
                    }
                }) { Text(if (dateChanged) tr("importData.confirmDateChange") else tr("common.save")) }
            },
            dismissButton = { TextButton(onClick = { toEdit = null }) { Text(tr("common.cancel")) } },
        )
    }

    // Confirming closes this dialog, also closes the detail if it shows the same appointment, then
    // runs deleteSync in the screen scope.
    toRemove?.let { a ->
        AlertDialog(
            onDismissRequest = { toRemove = null },
            title = { Text(tr("importData.deleteAppointmentTitle")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The lines below list what the delete removes for this team and date.
                    Text(tr("importData.deleteAppointmentIntro"))
                    Text(tr("importData.deleteAppointmentLine", a.teamName, formatDateFromMillis(a.dateMillis)))
                    Text(tr("importData.deleteAppointmentWohnungData"))
                    Text(tr("importData.deleteAppointmentPhotos"))
                    Text(tr("importData.deleteAppointmentPdfs"))
                    Text(tr("importData.deleteAppointmentWarning"), color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    toRemove = null
                    if (detailAssignment == a) detailAssignment = null
                    scope.launch { deleteSync(a) }
                }) { Text(tr("importData.deletePermanently"), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { toRemove = null }) { Text(tr("common.cancel")) } },
        )
    }
}

/** Date, start and end of an appointment, each set through a Material picker. A date of 0 is not set yet. */
@Composable
private fun AppointmentTimeFields(value: AppointmentAssignment, onChange: (AppointmentAssignment) -> Unit) {
    // Which picker is open: null for none, or one of the three keys used by the buttons below.
    var picking by remember { mutableStateOf<String?>(null) }
    // A date of 0 counts as unset and shows the empty-cell text.
    SecondaryButton(onClick = { picking = "date" }) {
        Text(
            "${tr("importData.fieldDate")}: ${
                if (value.dateMillis > 0) formatDateFromMillis(value.dateMillis) else tr("importData.emptyCell")
            }",
        )
    }
    // Start time; a null hour counts as not set, whatever the minute holds.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (value.startHour == null) tr("importData.startTimeNotSet")
            else "${tr("importData.colStart")}: ${formatTimeOrNotSet(value.startHour, value.startMinute)}",
            Modifier.weight(1f),
            fontSize = 13.sp,
        )
        GhostButton(onClick = { picking = "start" }) { Text(tr("importData.setStartTime")) }
    }
    // End time, with the same null rule as the start.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (value.endHour == null) tr("importData.endTimeNotSet")
            else "${tr("importData.colEnd")}: ${formatTimeOrNotSet(value.endHour, value.endMinute)}",
            Modifier.weight(1f),
            fontSize = 13.sp,
        )
        GhostButton(onClick = { picking = "end" }) { Text(tr("importData.setEndTime")) }
    }
    // At most one picker is open at a time, because all three share this one state.
    when (picking) {
        "date" -> {
            // An unset date of 0 becomes null, so the picker opens with no day selected.
            val state = rememberDatePickerState(initialSelectedDateMillis = value.dateMillis.takeIf { it > 0 })
            // Done without a picked day changes nothing. Material's DatePicker reports the day as
            // UTC midnight in millis, and that value is stored as is.
            DatePickerDialog(
                onDismissRequest = { picking = null },
                confirmButton = {
                    TextButton(onClick = {
                        state.selectedDateMillis?.let { onChange(value.copy(dateMillis = it)) }
                        picking = null
                    }) { Text(tr("common.done")) }
                },
                dismissButton = { TextButton(onClick = { picking = null }) { Text(tr("common.cancel")) } },
            ) { DatePicker(state) }
        }
        "start", "end" -> {
            // One dialog serves both times; this flag decides which pair of fields it reads and
            // writes.
            val start = picking == "start"
            // An unset time opens at 8:00 on a 24-hour clock.
            val state = rememberTimePickerState(
                initialHour = (if (start) value.startHour else value.endHour) ?: 8,
                initialMinute = (if (start) value.startMinute else value.endMinute) ?: 0,
                is24Hour = true,
            )
            // Done writes both hour and minute, so confirming sets a time that was unset before.
            AlertDialog(
                onDismissRequest = { picking = null },
                text = { TimePicker(state) },
                confirmButton = {
                    TextButton(onClick = {
                        onChange(
                            if (start) value.copy(startHour = state.hour, startMinute = state.minute)
                            else value.copy(endHour = state.hour, endMinute = state.minute),
                        )
                        picking = null
                    }) { Text(tr("common.done")) }
                },
                dismissButton = { TextButton(onClick = { picking = null }) { Text(tr("common.cancel")) } },
            )
        }
    }
}

/**
 * One row of the Fenster card; tenant and floor come from the position's Wohnung, or the
 * empty-cell text when it is not found.
 */
@Composable
private fun FensterRow(pos: Position, data: ExcelReadResult) {
    val wohnung = data.wohnungen.find { it.id == pos.wohnungId }
    TableRow {
        Cell(pos.position.toInt().toString())
        Cell(wohnung?.wohnungMieter ?: tr("importData.emptyCell"))
        Cell(wohnung?.nummerGeschoss ?: tr("importData.emptyCell"))
        Cell(pos.beschreibung)
        // The trim drops the stray space when the mapper returns an empty type or empty
        // dimensions.
        Cell("${AbnahmeAddressMapper.positionToTyp(pos)} ${AbnahmeAddressMapper.positionToMasse(pos)}".trim())
    }
}

/**
 * Header rows get more vertical padding than data rows.
 */
@Composable
private fun TableRow(modifier: Modifier = Modifier, header: Boolean = false, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier.fillMaxWidth().padding(vertical = if (header) 6.dp else 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun RowScope.Cell(text: String) {
    // Every cell takes an equal share of the width left after fixed items like checkboxes, spacers
    // and buttons. Longer text is cut after two lines with an ellipsis.
    Text(
        text,
        Modifier.weight(1f),
        fontSize = 13.sp,
        color = BauleiterColors.textSecondary,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
