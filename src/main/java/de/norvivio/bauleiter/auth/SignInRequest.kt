package de.norvivio.bauleiter.auth

import kotlinx.serialization.Serializable

/** returnSecureToken is sent because the client's JSON encodes defaults. */
@Serializable
data class SignInRequest(
    val email: String,
    val password: String,
    val returnSecureToken: Boolean = true,
)
