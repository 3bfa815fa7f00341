/*
 * Builds Firestore appointment IDs from project, team, apartment and date, lists the ID variants
 * an appointment may be stored under, and fetches photo media for many IDs from a callable HTTPS
 * function. Callers build variants, fetch one batch, then resolve each appointment against the
 * returned map. The fetch splits IDs into chunks, posts each chunk with the bearer token, and
 * merges all responses into one map.
 */
package de.norvivio.bauleiter.firestore

import de.norvivio.bauleiter.auth.createHttpClient
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.firebase.firebaseProjectId
import de.norvivio.bauleiter.ui.photoLog

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import kotlinx.serialization.json.Json

private const val CALLABLE_REGION = "us-central1"

/**
 * ignoreUnknownKeys lets the response carry extra fields without failing the decode.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Each request carries at most this many IDs; for example, 250 IDs become three posts of 100, 100
 * and 50.
 */
private const val PHOTOS_BATCH_CHUNK_SIZE = 100

/**
 * Baue die Firestore-ID für einen Termin: "{projectId}_{teamId}_{wohnungId}_{dateMillis}".
 *
 * E-Mail-basierte IDs werden kleingeschrieben, damit Case-Unterschiede (Name@… vs name@…)
 * keine doppelten/fehlenden Termine erzeugen. Reine UIDs bleiben unverändert.
 */
fun buildAppointmentId(projectId: Long, teamId: String, wohnungId: Long, dateMillis: Long): String {
    val normalizedTeamId = if (teamId.contains('@')) teamId.trim().lowercase() else teamId
    return "${projectId}_${normalizedTeamId}_${wohnungId}_$dateMillis"
}

/**
 * Mögliche Termin-IDs für einen Termin ohne Importzeile.
 *
 * Registrierte Teams (UID ohne '@') haben genau eine ID, sonst werden ID und E-Mail des Teams probiert.
 */
fun bulkAppointmentIdVariants(projectId: Long, team: Team, wohnungId: Long, dateMillis: Long): List<String> {
    // A blank team id falls into the else branch, so the email variant is also tried; distinct
    // drops the second entry when both strings match.
    val isRegisteredUid = team.id.isNotBlank() && !team.id.contains('@')
    return if (isRegisteredUid) {
        listOf(buildAppointmentId(projectId, team.id, wohnungId, dateMillis))
    } else {
        listOf(
            buildAppointmentId(projectId, team.id, wohnungId, dateMillis),
            buildAppointmentId(projectId, team.email, wohnungId, dateMillis),
        ).distinct()
    }
}

/**
 * Mögliche Termin-IDs für einen Importeintrag (Team-ID, Team-E-Mail und E-Mail aus der Zuordnung), ohne Duplikate.
 */
fun appointmentIdVariants(
    projectId: Long,
    team: Team,
    assignment: AppointmentAssignment,
): List<String> {
    // linkedSetOf keeps insertion order (team id, team email, assignment email) and drops
    // identical strings, which sets the order in which resolveWohnungPhotos tries them.
    val ids = linkedSetOf(
        buildAppointmentId(projectId, team.id, assignment.wohnungId, assignment.dateMillis),
        buildAppointmentId(projectId, team.email, assignment.wohnungId, assignment.dateMillis),
        buildAppointmentId(projectId, assignment.teamEmail, assignment.wohnungId, assignment.dateMillis),
    )
    return ids.toList()
}

fun resolveWohnungPhotos(
    photosByAppointmentId: Map<String, WohnungPhotos>,
    variants: List<String>,
): WohnungPhotos? =
    variants.firstNotNullOfOrNull { id -> photosByAppointmentId[id]?.takeIf { it.hasAny } }

suspend fun getWohnungPhotosBatch(appointmentIds: List<String>, idToken: String): Result<Map<String, WohnungPhotos>> {
    // This check runs before the empty-list shortcut, so a missing project id fails even for no
    // IDs.
    val projectId = firebaseProjectId ?: return Result.failure(Exception("FIREBASE_PROJECT_ID not set"))
    if (appointmentIds.isEmpty()) return Result.success(emptyMap())

    val functionUrl = "https://$CALLABLE_REGION-$projectId.cloudfunctions.net/getWohnungPhotosBatch"
    val chunks = appointmentIds.chunked(PHOTOS_BATCH_CHUNK_SIZE)
    photoLog("getWohnungPhotosBatch: ${appointmentIds.size} ids in ${chunks.size} chunk(s)")

    return runCatching {
        // One client serves all chunks, and use closes it after the loop or on an exception.
        createHttpClient().use { client ->
            val merged = linkedMapOf<String, WohnungPhotos>()
            for (chunk in chunks) {
                val response: GetWohnungPhotosResponse = client.post(functionUrl) {
                    header(HttpHeaders.Authorization, "Bearer ${idToken.trim()}")
                    contentType(ContentType.Application.Json)
                    setBody(json.encodeToString(GetWohnungPhotosRequest.serializer(), GetWohnungPhotosRequest(chunk)))
                }.body()

                // A later chunk overwrites an ID already merged.
                response.photos.forEach { (id, media) ->
                    merged[id] = WohnungPhotos(
                        urlsBefore = media.urlsBefore,
                        urlsAfter = media.urlsAfter,
                        urlsPdfs = media.urlsPdfs,
                        fensterPhotos = media.fenster.mapValues { (_, sub) ->
                            FensterPhotos(sub.urlsBefore, sub.urlsAfter)
                        },
                    )
                }
            }

            val result = merged.toMap()
            val withPhotos = result.values.count { it.hasAny }
            // This total counts only before and after URLs, not PDFs or window photos.
            val totalUrls = result.values.sumOf { it.urlsBefore.size + it.urlsAfter.size }
            photoLog("getWohnungPhotosBatch: OK $withPhotos/${result.size} appointments, $totalUrls urls")
            result.values.firstOrNull { it.hasAny }?.urlsAfter?.firstOrNull()?.let {
                photoLog("sample url: ${it.take(100)}")
            }
            result
        }
    }.onFailure { photoLog("getWohnungPhotosBatch: FAILED ${it.message}") }
}
