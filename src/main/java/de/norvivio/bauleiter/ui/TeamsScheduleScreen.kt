/*
 * Shows the company's teams and, once one is picked, that team's appointments grouped by project.
 * Two launched effects drive the loading: one recomputes per-team appointment counts and the
 * new-upload list whenever teams or projects change, and the other loads the schedule of the
 * selected team. The refresh button reruns both, with a forced upload check. All data lives in
 * remembered state, and selectedTeam alone decides between the list view and the team view. The
 * upload list is regrouped by team email for the list and by appointment key for the team view.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.export.wohnungMieterLabel
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.TeamAppointmentEntry
import de.norvivio.bauleiter.firestore.TeamProjectGroup
import de.norvivio.bauleiter.firestore.countTeamAppointments
import de.norvivio.bauleiter.firestore.loadTeamSchedule
import de.norvivio.bauleiter.i18n.LocalAppLanguage
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.notifications.appointmentUploadKey
import de.norvivio.bauleiter.notifications.checkForNewTeamUploads
import de.norvivio.bauleiter.notifications.groupByAppointmentKey
import de.norvivio.bauleiter.notifications.groupByTeamEmail
import de.norvivio.bauleiter.ui.components.GlassCard
import de.norvivio.bauleiter.ui.components.PrimaryButton
import de.norvivio.bauleiter.ui.components.ScreenTitle
import de.norvivio.bauleiter.ui.components.StatusPill
import de.norvivio.bauleiter.ui.components.StatusPillTone
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The company's teams with their appointment and new-upload counts; a team opens its Termine
 * grouped by project, from where a project or an appointment's new upload opens in Import.
 */
@Composable
fun TeamsScheduleScreen(
    teams: List<Team>,
    teamsLoadError: String?,
    projects: List<Project>,
    companyName: String?,
    authRepository: AuthRepository?,
    onBack: () -> Unit,
    onOpenProjectById: (Long) -> Unit,
    onOpenUpload: (NewTeamUpload) -> Unit,
) {
    // Null shows the team list. A team shows its schedule and is also a key of the schedule
    // effect, so picking one starts its load.
    var selectedTeam by remember { mutableStateOf<Team?>(null) }
    // By trimmed, lower-cased team email; null while loading.
    var counts by remember { mutableStateOf<Map<String, Int>?>(null) }
    // Uploads found by the last check for all teams; each view regroups them below.
    var newUploads by remember { mutableStateOf<List<NewTeamUpload>>(emptyList()) }
    // Project groups of the selected team. They are cleared when another team is picked, so old
    // groups never show under the new title.
    var schedule by remember { mutableStateOf<List<TeamProjectGroup>>(emptyList()) }
    // True only while loadSchedule runs. The view uses it to choose between the loading text and
    // the empty text.
    var loadingSchedule by remember { mutableStateOf(false) }
    // Disables the refresh button while a refresh runs.
    var refreshing by remember { mutableStateOf(false) }
    // Holds already translated text, so it is shown as is.
    var scheduleError by remember { mutableStateOf<String?>(null) }
    // Used by the refresh button. Its coroutines are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Read during composition so that loadSchedule, which is not a composable, can still translate
    // its error.
    val language = LocalAppLanguage.current

    // Without a token the schedules fall back to local data and no uploads are checked.
    suspend fun token() = authRepository?.let { it.refreshIdToken() ?: it.currentUser.value?.idToken }

    // Counts appointments for each team with one token and the current project list. The map keys
    // are trimmed, lower-cased emails, so two teams whose emails differ only in case or spaces
    // share one entry, and the later team's count wins.
    suspend fun loadCounts(forceRefresh: Boolean = false) {
        val token = token()
        counts = teams.associate { it.email.trim().lowercase() to countTeamAppointments(it, projects, token) }
        // Without a token no check runs, and a failed check becomes null via getOrNull. Both cases
        // leave the list empty rather than throwing.
        newUploads = token?.let { checkForNewTeamUploads(projects, teams, it, forceRefresh).getOrNull() }.orEmpty()
    }

    // Sets the loading flag and clears the old error before the call. The finally block resets the
    // flag after success, error and cancellation alike.
    suspend fun loadSchedule(team: Team) {
        loadingSchedule = true
        scheduleError = null
        try {
            schedule = loadTeamSchedule(team, projects, token())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restarted or abandoned effect stops here instead
            // of showing a load error.
            throw e
        } catch (e: Exception) {
            // loadTeamSchedule itself falls back to local data on cloud failures; this is a local one.
            scheduleError = translate(language, "teams.errorLoadAppointments")
        } finally {
            loadingSchedule = false
        }
    }

    // Keyed on projects too, because App passes an empty list until the local projects are loaded.
    LaunchedEffect(teams, projects) {
        // Clearing counts first makes every row show its loading text until the new counts arrive.
        counts = null
        loadCounts()
    }
    // Reloads when another team is picked or the projects change. With no team selected nothing
    // runs, and the old schedule stays in state.
    LaunchedEffect(selectedTeam, projects) { selectedTeam?.let { loadSchedule(it) } }

    val refreshButton: @Composable () -> Unit = {
        TextButton(
            onClick = {
                scope.launch {
                    // The flag disables the button, so taps during a refresh start no second run.
                    // The finally block clears it even if a load throws.
                    refreshing = true
                    try {
                        // Only this path forces the upload check. The schedule reload follows the
                        // counts and runs only when a team is open.
                        loadCounts(forceRefresh = true)
                        selectedTeam?.let { loadSchedule(it) }
                    } finally {
                        refreshing = false
                    }
                }
            },
            enabled = !refreshing,
        ) {
            // While refreshing, the button's normal label is replaced by the refreshing text.
            if (refreshing) Text(tr("teams.refreshing"), color = BauleiterColors.textSecondary, fontSize = 13.sp)
            else refreshLabelLambda()
        }
    }

    // The whole column scrolls, so long team lists and schedules use the page scroll.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
    ) {
        // Copied to a local val so the checks below work on one snapshot and smart-cast from Team?
        // to Team.
        val team = selectedTeam
        if (team == null) {
            ScreenTitle(
                if (companyName.isNullOrBlank()) tr("teams.title") else tr("teams.titleWithCompany", companyName),
                tr("teams.subtitle"),
                refreshButton,
            )
            Spacer(Modifier.height(18.dp))
            // The load error is shown above whatever team list is still available.
            teamsLoadError?.let {
                Text(tr("common.errorPrefix", it), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
            // The loading line appears only when teams exist and counts is still null.
            if (teams.isEmpty()) {
                Text(tr("teams.noTeamsYet"), color = BauleiterColors.textMuted, fontSize = 13.sp)
            } else if (counts == null) {
                Text(tr("teams.loadingAppointmentCounts"), color = BauleiterColors.textMuted, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
            }
            // Grouped once per composition and then looked up with the same trimmed, lower-cased
            // key as counts.
            val updatesByTeam = newUploads.groupByTeamEmail()
            teams.forEach { t ->
                val key = t.email.trim().lowercase()
                // Null both while counts load and when the map has no entry for this key.
                val count = counts?.get(key)
                val updates = updatesByTeam[key].orEmpty().size
                GlassCard(
                    Modifier.fillMaxWidth().clickable {
                        // The schedule is cleared before the team is set, so the team view shows
                        // the loading line and not the previous team's groups.
                        schedule = emptyList()
                        selectedTeam = t
                    },
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                t.displayName.ifBlank { t.email },
                                color = BauleiterColors.textPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.W700,
                            )
                            Text(t.email, color = BauleiterColors.textSecondary, fontSize = 12.sp)
                        }
                        // Example: null gives the loading text, 0 and 1 have their own wording,
                        // and 5 gives the count text filled with 5.
                        Text(
                            when (count) {
                                null -> tr("teams.appointmentsLoading")
                                0 -> tr("teams.noAppointments")
                                1 -> tr("teams.oneAppointment")
                                else -> tr("teams.appointmentsCount", count)
                            },
                            color = BauleiterColors.textSecondary,
                            fontSize = 13.sp,
                        )
                        // The pill counts the team's upload entries and appears only when there is
                        // at least one, in singular or plural wording.
                        if (updates > 0) {
                            StatusPill(
                                if (updates == 1) tr("teams.oneUpdate") else tr("teams.updatesCount", updates),
                                StatusPillTone.Info,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        } else {
            // Back only resets selectedTeam. The schedule stays in state but the list view does
            // not show it.
            TextButton(onClick = { selectedTeam = null }) { backButtonLambda() }
            // The title falls back to the email when the display name is blank, as in the list.
            ScreenTitle(team.displayName.ifBlank { team.email }, team.email, refreshButton)
            Spacer(Modifier.height(18.dp))
            scheduleError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            val uploadsByAppointment = newUploads.groupByAppointmentKey()
            // With an empty schedule, the loading text wins. Otherwise the empty message shows
            // only when there is no error, so a failed load shows just the error.
            if (schedule.isEmpty()) {
                // The loading line only replaces an empty list, so a refresh keeps the groups in view.
                if (loadingSchedule) {
                    Text(tr("teams.loadingTermine"), color = BauleiterColors.textMuted, fontSize = 13.sp)
                } else if (scheduleError == null) {
                    Text(tr("teams.noTermineForTeam"), color = BauleiterColors.textMuted, fontSize = 13.sp)
                }
            }
            // uploads is built from group.appointments in the same order, one entry per
            // appointment, with null where the key finds no new upload.
            schedule.forEach { group ->
                val uploads = group.appointments.map { entry ->
                    val a = entry.assignment
                    // The lookup key is built from this appointment's project id, Wohnung id, date
                    // and team email.
                    uploadsByAppointment[appointmentUploadKey(entry.projectId, a.wohnungId, a.dateMillis, a.teamEmail)]
                }
                // Number of appointments in this group that have a new upload.
                val withNew = uploads.count { it != null }
                GlassCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    group.projectName,
                                    color = BauleiterColors.textPrimary,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.W700,
                                )
                                // Example: 4 appointments, 2 of them with new uploads, gives the
                                // count text and the many-with-new text joined by a middle dot.
                                // With none, listOfNotNull drops the null and only the count text
                                // remains.
                                Text(
                                    listOfNotNull(
                                        tr("teams.projectAppointmentsCount", group.appointments.size),
                                        withNew.takeIf { it > 0 }?.let {
                                            if (it == 1) tr("teams.oneWithNewUploads")
                                            else tr("teams.manyWithNewUploads", it)
                                        },
                                    ).joinToString(" · "),
                                    color = BauleiterColors.textSecondary,
                                    fontSize = 12.sp,
                                )
                            }
                            // Opens the group's project by its id through the callback.
                            PrimaryButton(onClick = { onOpenProjectById(group.projectId) }) { openProjectLambda() }
                        }
                        // zip pairs each appointment with the upload at the same index; both lists
                        // have the same length because uploads was mapped from appointments.
                        group.appointments.zip(uploads).forEach { (entry, upload) ->
                            TeamAppointmentRow(entry, upload, onOpenUpload)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/** One Termin: Wohnung, date and times, windows, and its new photos and PDFs (a click opens them). */
@Composable
private fun TeamAppointmentRow(
    entry: TeamAppointmentEntry,
    upload: NewTeamUpload?,
    onOpenUpload: (NewTeamUpload) -> Unit,
) {
    val a = entry.assignment
    // Keeps only the start and end pairs whose hour and minute are both set. Example: a start of
    // 7:30 with no end gives just the start time, both set gives "start – end", and neither gives
    // the not-set text.
    val times = listOf(a.startHour to a.startMinute, a.endHour to a.endMinute)
        .filter { (h, m) -> h != null && m != null }
        .joinToString(" – ") { (h, m) -> formatTimeOrNotSet(h, m) }
        .ifEmpty { tr("timeNotSetYet") }
    // The row is clickable only when it has a new upload, which it passes to onOpenUpload.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (upload != null) Modifier.clickable { onOpenUpload(upload) } else Modifier)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            // Without a Wohnung object, the row falls back to a label built from the assignment's
            // Wohnung id.
            Text(
                entry.wohnung?.let(::wohnungMieterLabel) ?: tr("teams.wohnungFallback", a.wohnungId),
                color = BauleiterColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.W600,
            )
            Text(
                "${formatDateFromMillis(a.dateMillis)} · $times",
                color = BauleiterColors.textSecondary,
                fontSize = 12.sp,
            )
            // Shows the number of position ids on the assignment.
            Text(tr("teams.windowsAssigned", a.positionIds.size), color = BauleiterColors.textMuted, fontSize = 12.sp)
            if (upload != null) {
                // The photo and PDF parts appear only for counts above zero, each in singular or
                // plural wording. If both are zero no line is drawn, though the pill below still
                // shows.
                val news = listOfNotNull(
                    upload.photoCount.takeIf { it > 0 }?.let {
                        if (it == 1) tr("teams.oneNewPhoto") else tr("teams.newPhotosCount", it)
                    },
                    upload.pdfCount.takeIf { it > 0 }?.let {
                        if (it == 1) tr("teams.oneNewPdf") else tr("teams.newPdfsCount", it)
                    },
                )
                if (news.isNotEmpty()) Text(news.joinToString(" · "), color = BauleiterColors.teal, fontSize = 12.sp)
            }
        }
        // The pill marks every row that has an upload entry, whatever its counts.
        if (upload != null) StatusPill(tr("teams.statusNew"), StatusPillTone.Info)
    }
}
