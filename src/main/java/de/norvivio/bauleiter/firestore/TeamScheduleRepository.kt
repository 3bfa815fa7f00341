/*
 * Builds a team's appointment schedule, grouped by project, from two sources: appointments stored
 * locally for each project and appointments returned by an HTTP cloud function. loadTeamSchedule
 * reads the local schedule first. Only when an ID token is given and the cloud call succeeds does
 * it merge in the cloud results, matching appointments by project, Wohnung, date and normalised
 * team email so that a local duplicate of a cloud appointment is dropped. Entries from either
 * source get their Wohnung filled in from local project data where one exists. Groups are sorted
 * by lowercased project name, and appointments within a group by date.
 */
package de.norvivio.bauleiter.firestore

import de.norvivio.bauleiter.auth.createHttpClient
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.Wohnung
import de.norvivio.bauleiter.excel.loadAppointments
import de.norvivio.bauleiter.excel.loadProjectData
import de.norvivio.bauleiter.firebase.firebaseProjectId
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The region becomes part of the cloud function host name built in listTeamAppointmentsUrl.
 */
private const val CALLABLE_REGION = "us-central1"

/**
 * ignoreUnknownKeys lets the response contain fields the response classes don't declare without
 * failing decoding. The same instance also encodes the request body.
 */
private val json = Json { ignoreUnknownKeys = true }

private fun listTeamAppointmentsUrl(firebaseProjectId: String): String {
    return "https://$CALLABLE_REGION-$firebaseProjectId.cloudfunctions.net/listTeamAppointmentsHttp"
}

fun assignmentMatchesTeam(assignment: AppointmentAssignment, team: Team): Boolean {
    return assignment.teamEmail.trim().equals(team.email.trim(), ignoreCase = true)
}

private fun appointmentKey(
    projectId: Long,
    wohnungId: Long,
    dateMillis: Long,
    teamEmail: String,
): String {
    return "${projectId}_${wohnungId}_${dateMillis}_${teamEmail.trim().lowercase()}"
}

/**
 * Returns null when the Wohnung id isn't numeric or the date is not positive, and the caller then
 * skips the appointment. Non-numeric position ids are dropped one by one rather than rejecting the
 * whole appointment.
 */
private fun CloudTeamAppointment.toAssignment(): AppointmentAssignment? {
    val wohnungIdLong = wohnungId.toLongOrNull() ?: return null
    if (dateMillis <= 0L) return null
    return AppointmentAssignment(
        teamEmail = teamEmail,
        teamName = teamName,
        wohnungId = wohnungIdLong,
        dateMillis = dateMillis,
        startHour = startHour,
        startMinute = startMinute,
        endHour = endHour,
        endMinute = endMinute,
        positionIds = positionIds.mapNotNull { it.toLongOrNull() },
    )
}

/**
 * Projects whose data can't be loaded or that have no Wohnungen are left out of the map, so
 * lookups for them yield null.
 */
private suspend fun wohnungenByProject(projects: List<Project>): Map<Long, Map<Long, Wohnung>> {
    return projects.mapNotNull { project ->
        val wohnungen = loadProjectData(project.id)?.wohnungen.orEmpty().associateBy { it.id }
        if (wohnungen.isNotEmpty()) project.id to wohnungen else null
    }.toMap()
}

suspend fun loadTeamScheduleFromLocal(
    team: Team,
    projects: List<Project>,
): List<TeamProjectGroup> {
    val wohnungenMap = wohnungenByProject(projects)
    return projects.mapNotNull { project ->
        val assignments = loadAppointments(project.id)
            .filter { assignmentMatchesTeam(it, team) }
            .sortedBy { it.dateMillis }
        // Projects with no appointment for this team produce no group at all.
        if (assignments.isEmpty()) return@mapNotNull null

        val wohnungen = wohnungenMap[project.id].orEmpty()
        TeamProjectGroup(
            projectId = project.id,
            projectName = project.sheetName,
            appointments = assignments.map { assignment ->
                TeamAppointmentEntry(
                    projectId = project.id,
                    projectName = project.sheetName,
                    assignment = assignment,
                    wohnung = wohnungen[assignment.wohnungId],
                )
            },
        )
    }.sortedBy { it.projectName.lowercase() }
}

suspend fun fetchTeamScheduleFromCloud(
    team: Team,
    idToken: String,
): Result<List<TeamProjectGroup>> {
    // Fails without any network call when the Firebase project id is not configured.
    val firebaseProjectId = firebaseProjectId ?: return Result.failure(Exception("FIREBASE_PROJECT_ID not set"))
    val cleanToken = idToken.trim()
    val url = listTeamAppointmentsUrl(firebaseProjectId)
    // runCatching turns HTTP errors, non-success statuses and JSON parse errors into a failed
    // Result instead of throwing.
    return runCatching {
        val client = createHttpClient()
        // The finally block closes the client on both success and failure.
        try {
            val response = client.post(url) {
                header(HttpHeaders.Authorization, "Bearer $cleanToken")
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        ListTeamAppointmentsRequest(team.email, team.id),
                    ),
                )
            }
            // A non-2xx status raises an exception carrying the status code and response body.
            if (!response.status.isSuccess()) {
                throw Exception("Failed to load appointments (${response.status.value}): ${response.bodyAsText()}")
            }
            val parsed = json.decodeFromString<ListTeamAppointmentsResponse>(response.bodyAsText())
            // The linked map keeps groups in order of first appearance until the final sort.
            val byProject = linkedMapOf<Long, MutableList<TeamAppointmentEntry>>()
            val projectNames = mutableMapOf<Long, String>()
            for (cloud in parsed.appointments) {
                val assignment = cloud.toAssignment() ?: continue
                // Appointments with a non-numeric project id are skipped.
                val projectId = cloud.projectId.toLongOrNull() ?: continue
                // A blank sheet name falls back to "Project <id>". The name stored last wins for
                // the group, while each entry keeps the name current when it was added.
                projectNames[projectId] = cloud.projectSheetName.ifBlank { "Project $projectId" }
                byProject.getOrPut(projectId) { mutableListOf() }.add(
                    TeamAppointmentEntry(
                        projectId = projectId,
                        projectName = projectNames[projectId].orEmpty(),
                        assignment = assignment,
                        wohnung = null,
                    ),
                )
            }
            byProject.map { (projectId, entries) ->
                TeamProjectGroup(
                    projectId = projectId,
                    projectName = projectNames[projectId] ?: "Project $projectId",
                    appointments = entries.sortedBy { it.assignment.dateMillis },
                )
            }.sortedBy { it.projectName.lowercase() }
        } finally {
            client.close()
        }
    }
}

/**
 * Combines the server-side team schedule with local project data.
 * Cloud appointments win on duplicates.
 */
suspend fun loadTeamSchedule(
    team: Team,
    projects: List<Project>,
    idToken: String?,
): List<TeamProjectGroup> {
    val localGroups = loadTeamScheduleFromLocal(team, projects)
    val wohnungenMap = wohnungenByProject(projects)
    // A failed cloud fetch yields null here just like a missing token, so the schedule falls back
    // to local data only.
    val cloudGroups = idToken?.let { token ->
        fetchTeamScheduleFromCloud(team, token).getOrNull()
    }

    if (cloudGroups == null) {
        return localGroups
    }

    val cloudKeys = mutableSetOf<String>()
    val merged = linkedMapOf<Long, TeamProjectGroup>()

    // Cloud groups are inserted first, and every cloud appointment's key is recorded for the
    // duplicate check below.
    for (group in cloudGroups) {
        val enriched = group.appointments.map { entry ->
            cloudKeys.add(
                appointmentKey(
                    entry.projectId,
                    entry.assignment.wohnungId,
                    entry.assignment.dateMillis,
                    entry.assignment.teamEmail,
                ),
            )
            enrichEntry(wohnungenMap, entry)
        }
        merged[group.projectId] = group.copy(appointments = enriched)
    }

    for (group in localGroups) {
        val existing = merged[group.projectId]
        val localOnly = group.appointments.filter { entry ->
            val key = appointmentKey(
                entry.projectId,
                entry.assignment.wohnungId,
                entry.assignment.dateMillis,
                entry.assignment.teamEmail,
            )
            // A local appointment survives only if no cloud appointment has the same key, so the
            // cloud version wins on duplicates.
            key !in cloudKeys
        }.map { enrichEntry(wohnungenMap, it) }

        if (existing == null) {
            merged[group.projectId] = group.copy(appointments = localOnly)
        } else if (localOnly.isNotEmpty()) {
            merged[group.projectId] = existing.copy(
                appointments = (existing.appointments + localOnly).sortedBy { it.assignment.dateMillis },
            )
        }
    }

    return merged.values.sortedBy { it.projectName.lowercase() }
}

suspend fun countTeamAppointments(
    team: Team,
    projects: List<Project>,
    idToken: String?,
): Int {
    // Counts after merging, so the count matches what loadTeamSchedule shows. With a token, this
    // also makes the cloud call.
    return loadTeamSchedule(team, projects, idToken).sumOf { it.appointments.size }
}

private fun enrichEntry(
    wohnungenMap: Map<Long, Map<Long, Wohnung>>,
    entry: TeamAppointmentEntry,
): TeamAppointmentEntry {
    val wohnung = wohnungenMap[entry.projectId]?.get(entry.assignment.wohnungId)
    // Without a matching Wohnung, the entry is returned as it was, keeping any Wohnung it already
    // had.
    return if (wohnung != null) entry.copy(wohnung = wohnung) else entry
}
