package de.norvivio.bauleiter.firestore

import de.norvivio.bauleiter.auth.createHttpClient
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.CloudProjectArchiveStatus
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Position
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.Wohnung
import de.norvivio.bauleiter.firebase.firebaseProjectId
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// Endpoints werden aus der Region und der FIREBASE_PROJECT_ID gebaut.
private const val REGION = "us-central1"

private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** A whole project as the cloud keeps it. */
@Serializable
internal data class CloudProjectData(
    val project: Project,
    val wohnungen: List<Wohnung> = emptyList(),
    val positionen: List<Position> = emptyList(),
    val assignments: List<AppointmentAssignment> = emptyList(),
)

/** A project loaded from the cloud: its data for the local database and its appointments. */
data class CloudBauleiterProject(
    val project: Project,
    val result: ExcelReadResult,
    val appointments: List<AppointmentAssignment>,
)

@Serializable
internal data class ListTeamsResponse(val teams: List<Team> = emptyList())

@Serializable
internal data class LoadProjectsResponse(val projects: List<CloudProjectData> = emptyList())

@Serializable
internal data class SyncAppointmentsRequest(val appointments: List<CloudTeamAppointment>)

@Serializable
internal data class DeleteAppointmentRequest(val appointmentId: String)

/**
 * Posts [bodyJson] to the cloud function [name] and returns the reply text. A 403 means the
 * caller has no company; other failures carry the server's error message.
 */
private suspend fun postFunction(name: String, idToken: String, bodyJson: String): String {
    val projectId = firebaseProjectId ?: throw Exception("FIREBASE_PROJECT_ID not set")
    val client = createHttpClient()
    try {
        val response = client.post("https://$REGION-$projectId.cloudfunctions.net/$name") {
            header(HttpHeaders.Authorization, "Bearer ${idToken.trim()}")
            contentType(ContentType.Application.Json)
            setBody(bodyJson)
        }
        val text = response.bodyAsText()
        if (response.status == HttpStatusCode.Forbidden) throw NoCompanyException()
        if (!response.status.isSuccess()) {
            val message = runCatching { json.decodeFromString<ErrorResponse>(text).error?.message }.getOrNull()
            throw Exception(message ?: "$name failed (${response.status.value}): ${text.take(300)}")
        }
        return text
    } finally {
        client.close()
    }
}

/** The company's teams. uid is not needed by the server, which knows the caller from the token. */
suspend fun listTeams(idToken: String, uid: String?): Result<List<Team>> = runCatching {
    json.decodeFromString<ListTeamsResponse>(postFunction("listTeams", idToken, "{}")).teams
}

private suspend fun listFirestoreProjects(idToken: String): List<FirestoreProjectStatus> =
    json.decodeFromString<ListFirestoreProjectsResponse>(postFunction("listFirestoreProjects", idToken, "{}")).projects

/** Ids of the projects saved in the cloud; non-numeric ids are left out. */
suspend fun fetchCloudSyncedProjectIds(idToken: String): Result<Set<Long>> = runCatching {
    listFirestoreProjects(idToken).mapNotNull { it.projectId.toLongOrNull() }.toSet()
}

suspend fun fetchFirestoreProjectArchiveStatus(idToken: String): Result<List<CloudProjectArchiveStatus>> = runCatching {
    listFirestoreProjects(idToken).mapNotNull { p ->
        p.projectId.toLongOrNull()?.let { CloudProjectArchiveStatus(it, p.archived, p.archivedAt) }
    }
}

private suspend fun setCloudArchiveState(function: String, projectId: Long, idToken: String): Long? {
    val body = json.encodeToString(ArchiveProjectRequest.serializer(), ArchiveProjectRequest(projectId.toString()))
    val response = json.decodeFromString<ArchiveProjectResponse>(postFunction(function, idToken, body))
    if (!response.success) throw Exception("$function failed")
    return response.archivedAt
}

/** Archives the project in the cloud (teams no longer see its appointments); gives archivedAt. */
suspend fun archiveProjectOnFirebase(projectId: Long, idToken: String): Result<Long?> = runCatching {
    setCloudArchiveState("archiveProject", projectId, idToken)
}

/** Brings an archived project back, so teams see its appointments again. */
suspend fun unarchiveProjectOnFirebase(projectId: Long, idToken: String): Result<Unit> = runCatching {
    setCloudArchiveState("unarchiveProject", projectId, idToken)
    Unit
}

/** Deletes what [options] names: the cloud project with its appointments, its photos, its PDFs. */
suspend fun deleteProjectFromFirebase(projectId: String, idToken: String, options: ProjectDeleteOptions): Result<Unit> =
    runCatching {
        val request = DeleteProjectRequest(
            projectId,
            options.deleteCloudProject,
            options.deletePhotos,
            options.deletePdfs,
        )
        postFunction("deleteProject", idToken, json.encodeToString(DeleteProjectRequest.serializer(), request))
        Unit
    }

/** Saves the whole project, replacing its earlier cloud copy. */
suspend fun saveBauleiterProjectToCloud(
    project: Project,
    wohnungen: List<Wohnung>,
    positionen: List<Position>,
    assignments: List<AppointmentAssignment>,
    idToken: String,
): Result<Unit> = runCatching {
    val body = json.encodeToString(
        CloudProjectData.serializer(),
        CloudProjectData(project, wohnungen, positionen, assignments),
    )
    postFunction("saveBauleiterProject", idToken, body)
    Unit
}

/** Every project of the company saved in the cloud. */
suspend fun loadBauleiterProjectsFromCloud(idToken: String): Result<List<CloudBauleiterProject>> = runCatching {
    json.decodeFromString<LoadProjectsResponse>(postFunction("loadBauleiterProjects", idToken, "{}")).projects.map {
        CloudBauleiterProject(
            it.project,
            ExcelReadResult(it.project, it.wohnungen, it.positionen, "Loaded from cloud"),
            it.assignments,
        )
    }
}

/**
 * Writes the appointments for the teams' app. Each gets the id of [buildAppointmentId] with the
 * team's uid where [lookupFirebaseTeamId] knows it, else its email.
 */
suspend fun syncProjectDataToFirebase(
    project: Project,
    wohnungen: List<Wohnung>,
    positionen: List<Position>,
    assignments: List<AppointmentAssignment>,
    idToken: String,
    lookupFirebaseTeamId: (email: String) -> String?,
): Result<Unit> = runCatching {
    val appointments = assignments.map { a ->
        val teamUid = lookupFirebaseTeamId(a.teamEmail)
        CloudTeamAppointment(
            id = buildAppointmentId(project.id, teamUid ?: a.teamEmail, a.wohnungId, a.dateMillis),
            projectId = project.id.toString(),
            projectSheetName = project.sheetName,
            teamEmail = a.teamEmail,
            teamName = a.teamName,
            wohnungId = a.wohnungId.toString(),
            dateMillis = a.dateMillis,
            startHour = a.startHour,
            startMinute = a.startMinute,
            endHour = a.endHour,
            endMinute = a.endMinute,
            positionIds = a.positionIds.map { it.toString() },
            teamUid = teamUid.orEmpty(),
        )
    }
    postFunction(
        "syncProjectData",
        idToken,
        json.encodeToString(SyncAppointmentsRequest.serializer(), SyncAppointmentsRequest(appointments)),
    )
    Unit
}

/** Deletes one appointment in the cloud, with its photos and PDFs. */
suspend fun deleteAppointmentFromFirebase(appointmentId: String, idToken: String): Result<Unit> = runCatching {
    postFunction(
        "deleteAppointment",
        idToken,
        json.encodeToString(DeleteAppointmentRequest.serializer(), DeleteAppointmentRequest(appointmentId)),
    )
    Unit
}
