/*
 * Signs users in and up against the identity toolkit REST endpoints, and refreshes ID tokens at
 * the secure token endpoint. Sign-in and sign-up both go through postAuth, which posts JSON with
 * the API key as a query parameter and hands 4xx responses to parseAuthResponse like any other
 * response. Success bodies decode into AuthResponse. Failures are thrown as AuthException with
 * text from friendlyAuthErrorMessage, and runCatching turns that into a failed Result. Token
 * refresh posts form data and decodes the body directly, without that mapping.
 */
package de.norvivio.bauleiter.auth

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class FirebaseAuthApi(
    private val httpClient: HttpClient,
    private val apiKey: String
) {
    /**
     * Returns the parsed response or throws; both public callers wrap it in runCatching.
     */
    private suspend fun postAuth(url: String, body: Any): AuthResponse {
        val response = try {
            httpClient.post(url) {
                parameter("key", apiKey)
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (e: ClientRequestException) {
            // 4xx responses still carry a body that is parsed like any other
            e.response
        }
        return parseAuthResponse(response)
    }

    /**
     * Network, decoding and AuthException failures all come back as Result.failure instead of
     * being thrown.
     */
    suspend fun signInWithPassword(email: String, password: String): Result<AuthResponse> {
        return runCatching {
            postAuth(
                url = "https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword",
                body = SignInRequest(email = email, password = password)
            )
        }
    }

    suspend fun signUp(email: String, password: String): Result<AuthResponse> {
        return runCatching {
            postAuth(
                url = "https://identitytoolkit.googleapis.com/v1/accounts:signUp",
                body = SignUpRequest(email = email, password = password)
            )
        }
    }
}

private const val BASE_URL = "https://identitytoolkit.googleapis.com/v1"
private const val SECURE_TOKEN_URL = "https://securetoken.googleapis.com/v1/token"

/**
 * ignoreUnknownKeys lets the response types declare only the fields they read, so extra fields
 * from the service don't break decoding.
 */
private val authJson = Json { ignoreUnknownKeys = true }

fun friendlyAuthErrorMessage(raw: String?): String {
    // A null message becomes an empty code, which falls through to the generic message.
    // Uppercasing makes the matching ignore case.
    val code = raw?.trim()?.uppercase().orEmpty()
    // Branches use contains, so the first match wins; for example, TOO_MANY_ATTEMPTS_TRY_LATER
    // still hits the too-many-attempts text.
    return when {
        code.contains("EMAIL_EXISTS") ->
            "This email is already registered (for example as a MontageLogs team). " +
                "Sign in instead, or use a different email for a Bauleiter manager account."
        code.contains("EMAIL_NOT_FOUND") ->
            "No account found with this email. Check the address or create an account first."
        code.contains("INVALID_PASSWORD") || code.contains("INVALID_LOGIN_CREDENTIALS") ->
            "Incorrect email or password."
        code.contains("WEAK_PASSWORD") ->
            "Password is too weak. Use at least 6 characters."
        code.contains("INVALID_EMAIL") ->
            "Enter a valid email address."
        code.contains("TOO_MANY_ATTEMPTS") ->
            "Too many attempts. Wait a moment and try again."
        // Unknown error codes are turned into a readable sentence.
        code.isNotBlank() -> code.replace('_', ' ').lowercase().replaceFirstChar { it.titlecase() }
        else -> "Authentication failed. Please try again."
    }
}

private suspend fun parseAuthResponse(response: HttpResponse): AuthResponse {
    val body = response.bodyAsText()
    if (response.status.isSuccess()) {
        return authJson.decodeFromString(AuthResponse.serializer(), body)
    }
    // A body that isn't the expected error JSON gives a null message, which ends in the generic
    // text.
    val message = runCatching {
        authJson.decodeFromString(FirebaseErrorResponse.serializer(), body).error?.message
    }.getOrNull()
    throw AuthException(friendlyAuthErrorMessage(message))
}

/**
 * Errors here skip friendlyAuthErrorMessage: request or decoding exceptions reach the caller
 * unchanged.
 */
suspend fun refreshIdToken(
    httpClient: HttpClient,
    apiKey: String,
    refreshToken: String,
): RefreshTokenResponse =
    httpClient.post(SECURE_TOKEN_URL) {
        parameter("key", apiKey)
        // The token endpoint takes form-encoded fields rather than JSON.
        setBody(
            FormDataContent(
                Parameters.build {
                    append("grant_type", "refresh_token")
                    append("refresh_token", refreshToken)
                },
            ),
        )
    }.body()
