package de.norvivio.bauleiter.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The securetoken endpoint answers in snake_case. The two tokens have no default, so an error
 * body fails to decode.
 */
@Serializable
data class RefreshTokenResponse(
    @SerialName("id_token") val idToken: String,
    @SerialName("refresh_token") val refreshToken: String,
)
