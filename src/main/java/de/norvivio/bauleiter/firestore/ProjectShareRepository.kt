/*
 * Calls four HTTPS cloud functions to create, list, revoke and delete project shares, each sending
 * the caller's ID token as a Bearer header. Each function builds its endpoint with fnUrl, opens
 * its own HTTP client, posts JSON and closes the client in finally, so no client is shared between
 * calls. Failures, including an unset project ID, are returned as a failed Result by runCatching
 * instead of being thrown.
 */
package de.norvivio.bauleiter.firestore

import de.norvivio.bauleiter.auth.createHttpClient
import de.norvivio.bauleiter.firebase.firebaseProjectId
import io.ktor.client.call.body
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

// Endpoints werden aus der Region und der FIREBASE_PROJECT_ID gebaut.
private const val REGION = "us-central1"

/**
 * ignoreUnknownKeys lets responses contain fields the response classes lack without decoding
 * failing.
 */
private val json = Json { ignoreUnknownKeys = true }

private fun fnUrl(name: String): String? {
    val p = firebaseProjectId ?: return null
    return "https://$REGION-$p.cloudfunctions.net/$name"
}

// Legt eine neue Freigabe für [projectIds] an.
suspend fun createProjectShare(
    idToken: String,
    projectIds: List<Long>,
    recipientLabel: String,
    recipientEmail: String = "",
    label: String = "",
    expiresAt: Long? = null,
    includePhotos: Boolean = true,
    includePdfs: Boolean = true,
): Result<ProjectShareCreated> = runCatching {
    val url = fnUrl("createProjectShare") ?: throw Exception("FIREBASE_PROJECT_ID not set")
    val client = createHttpClient()
    try {
        val response = client.post(url) {
            // The token is trimmed so a trailing newline or space does not end up inside the
            // header value.
            header(HttpHeaders.Authorization, "Bearer ${idToken.trim()}")
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(
                CreateShareRequest(
                    projectIds = projectIds.map { it.toString() },
                    recipientLabel = recipientLabel.trim(),
                    recipientEmail = recipientEmail.trim(),
                    label = label.trim(),
                    expiresAt = expiresAt,
                    includePhotos = includePhotos,
                    includePdfs = includePdfs,
                )
            ))
        }
        // The body is read as text first so that a non-success reply can be reported with up to
        // its first 300 characters before any decoding is tried.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw Exception(text.take(300))
        val r = json.decodeFromString<CreateShareResponse>(text)
        ProjectShareCreated(r.shareId, r.portalUrl, r.token)
    } finally {
        // Closing in finally releases the client whether the request succeeded or threw.
        client.close()
    }
}

// Listet die Freigaben.
suspend fun listProjectShares(idToken: String): Result<List<ProjectShareSummary>> = runCatching {
    val url = fnUrl("listProjectShares") ?: throw Exception("FIREBASE_PROJECT_ID not set")
    val client = createHttpClient()
    try {
        val response = client.post(url) {
            header(HttpHeaders.Authorization, "Bearer ${idToken.trim()}")
            contentType(ContentType.Application.Json)
            setBody("{}")
        }
        // The list is taken straight from the decoded body, with no status check beforehand.
        response.body<ListSharesResponse>().shares
    } finally {
        client.close()
    }
}

// Widerruft eine Freigabe.
suspend fun revokeProjectShare(idToken: String, shareId: String): Result<Unit> = runCatching {
    val url = fnUrl("revokeProjectShare") ?: throw Exception("FIREBASE_PROJECT_ID not set")
    val client = createHttpClient()
    try {
        // The response is decoded as RevokeShareResponse and then discarded, so the block yields
        // Unit.
        client.post(url) {
            header(HttpHeaders.Authorization, "Bearer ${idToken.trim()}")
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(RevokeShareRequest(shareId)))
        }.body<RevokeShareResponse>()
    } finally {
        client.close()
    }
}

// Löscht einen Freigabe-Eintrag.
suspend fun deleteProjectShare(idToken: String, shareId: String): Result<Unit> = runCatching {
    val url = fnUrl("deleteProjectShare") ?: throw Exception("FIREBASE_PROJECT_ID not set")
    val client = createHttpClient()
    try {
        client.post(url) {
            header(HttpHeaders.Authorization, "Bearer ${idToken.trim()}")
            contentType(ContentType.Application.Json)
            // Deleting reuses the revoke request and response types, sending only the share ID.
            setBody(json.encodeToString(RevokeShareRequest(shareId)))
        }.body<RevokeShareResponse>()
    } finally {
        client.close()
    }
}
