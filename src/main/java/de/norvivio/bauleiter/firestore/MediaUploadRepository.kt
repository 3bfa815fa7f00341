package de.norvivio.bauleiter.firestore

import de.norvivio.bauleiter.auth.createHttpClient
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.firebase.firebaseProjectId
import de.norvivio.bauleiter.media.MediaUploadScope
import de.norvivio.bauleiter.media.PhotoBeforeAfter
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json

// The Cloud Function is an HTTP callable in us-central1.
private const val CALLABLE_REGION = "us-central1"

/**
 * Lets the backend add response fields without breaking decoding.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Picks the appointment id that actually holds a Wohnung's uploaded
 * photos. [photosByAppointmentId] is keyed by whichever id variant the
 * upload used; this returns the first variant that has any photos.
 * Falls back to the id built from the assignment when nothing is found.
 */
fun resolveUploadAppointmentId(
    projectId: Long,
    team: Team,
    assignment: AppointmentAssignment,
    photosByAppointmentId: Map<String, WohnungPhotos>?,
): String {
    val variants = appointmentIdVariants(projectId, team, assignment)
    if (photosByAppointmentId != null) {
        for (id in variants) {
            // Order of the variants decides priority: the first id whose photos report hasAny
            // wins, even if a later variant holds more.
            if (photosByAppointmentId[id]?.hasAny == true) return id
        }
    }
    // Reached when the map is null or no variant has photos, so callers always get an id.
    return buildAppointmentId(projectId, team.id, assignment.wohnungId, assignment.dateMillis)
}

/** Resolved callable URL for the current project, or null when the project id isn't configured. */
private fun functionsUrl(name: String): String? {
    // Without a project id no request is made; callers get a failure result.
    val projectId = firebaseProjectId ?: return null
    return "https://$CALLABLE_REGION-$projectId.cloudfunctions.net/$name"
}

/**
 * Uploads raw media bytes for an appointment through the backend.
 */
suspend fun uploadAppointmentMedia(
    appointmentId: String,
    teamUid: String,
    storageFileName: String,
    bytes: ByteArray,
    contentType: String,
    kind: MediaKind,
    scope: MediaUploadScope? = null,
    positionId: String? = null,
    beforeAfter: PhotoBeforeAfter? = null,
    idToken: String,
): Result<UploadMediaResult> {
    val url = functionsUrl("uploadAppointmentMedia")
        ?: return Result.failure(Exception("FIREBASE_PROJECT_ID not set"))

    val request = UploadMediaRequest(
        appointmentId = appointmentId,
        kind = kind.wireValue,
        teamUid = teamUid,
        storageFileName = storageFileName,
        contentBase64 = Base64.encode(bytes),
        contentType = contentType,
        scope = scope?.wireValue,
        positionId = positionId?.takeIf { it.isNotBlank() },
        beforeAfter = beforeAfter?.wireValue,
    )

    // Transport errors and non-2xx statuses both end up as Result.failure rather than being
    // thrown.
    return runCatching {
        val client = createHttpClient()
        try {
            val response = client.post(url) {
                // Trimmed because stray whitespace or a newline in the token would corrupt the
                // header value.
                header(HttpHeaders.Authorization, "Bearer ${idToken.trim()}")
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(UploadMediaRequest.serializer(), request))
            }
            if (response.status.value in 200..299) {
                val body = response.body<UploadMediaResponse>()
                UploadMediaResult(body.storagePath, body.proxyUrl, body.duplicate)
            } else {
                // The error body may not parse; the status code then goes into the message
                // instead.
                val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
                throw Exception(err?.error?.message ?: "Upload failed (${response.status.value})")
            }
        } finally {
            // Each call builds its own client and closes it here, on failure too.
            client.close()
        }
    }
}

/**
 * Removes a media file that was uploaded but not confirmed.
 *
 * Sends the same [scope]/[positionId]/[beforeAfter] addressing as
 * [uploadAppointmentMedia], plus [storageFileName]/[proxyUrl] when known,
 * so the backend can identify the file to delete.
 */
suspend fun deleteUploadedAppointmentMedia(
    appointmentId: String,
    kind: MediaKind,
    idToken: String,
    scope: MediaUploadScope? = null,
    positionId: String? = null,
    beforeAfter: PhotoBeforeAfter? = null,
    storageFileName: String? = null,
    proxyUrl: String? = null,
): Result<Unit> {
    val url = functionsUrl("removeAppointmentMedia")
        ?: return Result.failure(Exception("FIREBASE_PROJECT_ID not set"))

    val request = DeleteMediaRequest(
        appointmentId = appointmentId,
        kind = kind.wireValue,
        scope = scope?.wireValue,
        positionId = positionId?.takeIf { it.isNotBlank() },
        beforeAfter = beforeAfter?.wireValue,
        storageFileName = storageFileName?.takeIf { it.isNotBlank() },
        proxyUrl = proxyUrl?.takeIf { it.isNotBlank() },
    )

    return runCatching {
        val client = createHttpClient()
        try {
            val response = client.post(url) {
                header(HttpHeaders.Authorization, "Bearer ${idToken.trim()}")
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(DeleteMediaRequest.serializer(), request))
            }
            if (response.status.value !in 200..299) {
                val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
                throw Exception(err?.error?.message ?: "Delete failed (${response.status.value})")
            }
        } finally {
            client.close()
        }
    }
}

/**
 * These strings are the wire format; renaming the enum constants leaves them unchanged.
 */
private val MediaUploadScope.wireValue: String
    get() = when (this) {
        MediaUploadScope.Fenster -> "fenster"
        MediaUploadScope.Wohnung -> "wohnung"
    }

private val PhotoBeforeAfter.wireValue: String
    get() = when (this) {
        PhotoBeforeAfter.Before -> "before"
        PhotoBeforeAfter.After -> "after"
    }
