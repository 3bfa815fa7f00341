package de.norvivio.bauleiter.auth

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class FirebaseAuthApi(
    private val httpClient: HttpClient,
    private val apiKey: String
) {
    /**
     * Only 4xx errors are recovered here; server errors, network failures and parse errors
     * propagate to the caller.
     */
    private suspend fun postAuth(url: String, body: Any): AuthResponse {
        val response = try {
            httpClient.post(url) {
                // The API key travels as the key query parameter on every request.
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

    suspend fun signInWithPassword(email: String, password: String): Result<AuthResponse> {
        // Any exception from the request or parsing becomes a failed Result instead of being
        // thrown.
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
