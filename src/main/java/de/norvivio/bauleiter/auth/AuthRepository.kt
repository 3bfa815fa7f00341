package de.norvivio.bauleiter.auth

import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the signed-in user. No session is stored, so every start begins signed out.
 */
class AuthRepository(
    private val httpClient: HttpClient,
    private val apiKey: String,
) {
    private val api = FirebaseAuthApi(httpClient, apiKey)
    private val user = MutableStateFlow<AuthUser?>(null)

    val currentUser: StateFlow<AuthUser?> = user.asStateFlow()

    val isConfigured: Boolean get() = apiKey.isNotBlank()

    suspend fun signIn(email: String, password: String): Result<AuthUser> =
        signInWith { api.signInWithPassword(email, password) }

    suspend fun signUp(email: String, password: String): Result<AuthUser> =
        signInWith { api.signUp(email, password) }

    private suspend fun signInWith(call: suspend () -> Result<AuthResponse>): Result<AuthUser> {
        if (!isConfigured) return Result.failure(AuthException("Firebase not configured. Set FIREBASE_API_KEY."))
        return call().map { response ->
            AuthUser(response.localId, response.email, response.idToken, response.refreshToken)
                .also { user.value = it }
        }
    }

    fun signOut() {
        user.value = null
    }

    /**
     * Asks securetoken for a new ID token and stores it in currentUser. Any failure, or no user,
     * gives null.
     */
    suspend fun refreshIdToken(): String? {
        val current = user.value ?: return null
        val refreshed = runCatching {
            refreshIdToken(httpClient, apiKey, current.refreshToken)
        }.getOrNull() ?: return null
        user.value = current.copy(idToken = refreshed.idToken, refreshToken = refreshed.refreshToken)
        return refreshed.idToken
    }
}
