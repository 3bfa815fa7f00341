package de.norvivio.bauleiter.auth

import kotlinx.serialization.Serializable

/**
 * Reply of accounts:signUp and accounts:signInWithPassword. Every field has a default, so a
 * partial body still decodes.
 */
@Serializable
data class AuthResponse(
    val localId: String = "",
    val email: String? = null,
    val idToken: String = "",
    val refreshToken: String = "",
)
