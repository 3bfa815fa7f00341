/*
 * Calls HTTPS functions of the configured Firebase project to create a company, join one by code,
 * or fetch the caller's company info, each wrapped in a Result. Every call builds its URL with
 * fnUrl, posts a JSON body through postFn with the ID token as bearer, and decodes the reply's
 * result field, failing on null. postFn opens a new client per call and always closes it.
 */
package de.norvivio.bauleiter.firestore

import de.norvivio.bauleiter.auth.createHttpClient
import de.norvivio.bauleiter.firebase.firebaseProjectId

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.json.Json

private val json = Json { ignoreUnknownKeys = true }
private const val REGION = "us-central1"

private fun fnUrl(name: String): String? {
    val id = firebaseProjectId ?: return null
    return "https://$REGION-$id.cloudfunctions.net/$name"
}

// ── HTTP helper ───────────────────────────────────────────────────────────────

private suspend fun postFn(url: String, idToken: String, bodyJson: String): String {
    val client = createHttpClient()
    return try {
        val response = client.post(url) {
            header(HttpHeaders.Authorization, "Bearer ${idToken.trim()}")
            contentType(ContentType.Application.Json)
            setBody(bodyJson)
        }
        // The body is read before the status checks so the error message can quote up to 200
        // characters of it.
        val text = response.body<String>()
        if (response.status == HttpStatusCode.Forbidden) throw NoCompanyException()
        // Even a successful status fails if the text contains the quoted word error anywhere.
        if (!response.status.isSuccess() || text.contains("\"error\"")) {
            throw Exception("Server error (${response.status.value}): ${text.take(200)}")
        }
        text
    } finally {
        client.close()
    }
}

// ── Company API ───────────────────────────────────────────────────────────────

suspend fun createCompany(idToken: String, name: String, email: String): Result<CompanyInfo> =
    runCatching {
        val url = fnUrl("createCompany") ?: throw Exception("FIREBASE_PROJECT_ID not set")
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again.
        val escapedName  = name.replace("\\", "\\\\").replace("\"", "\\\"")
        val escapedEmail = email.replace("\\", "\\\\").replace("\"", "\\\"")
        val body = """{"name":"$escapedName","email":"$escapedEmail"}"""
        json.decodeFromString<CompanyResponse>(postFn(url, idToken, body)).result
            ?: throw Exception("Empty response")
    }

suspend fun joinCompany(idToken: String, code: String, email: String): Result<Unit> =
    runCatching {
        val url = fnUrl("joinCompany") ?: throw Exception("FIREBASE_PROJECT_ID not set")
        // The code is trimmed before escaping, and the role is always sent as manager.
        val escapedCode  = code.trim().replace("\\", "\\\\").replace("\"", "\\\"")
        val escapedEmail = email.replace("\\", "\\\\").replace("\"", "\\\"")
        val body = """{"code":"$escapedCode","role":"manager","email":"$escapedEmail"}"""
        json.decodeFromString<JoinResponse>(postFn(url, idToken, body)).result
            ?: throw Exception("Empty response")
        // The decoded result is only checked for null and then dropped.
        Unit
    }

suspend fun getCompanyInfo(idToken: String): Result<CompanyInfo> =
    runCatching {
        val url = fnUrl("getCompanyInfo") ?: throw Exception("FIREBASE_PROJECT_ID not set")
        json.decodeFromString<CompanyResponse>(postFn(url, idToken, "{}")).result
            ?: throw Exception("Empty response")
    }
