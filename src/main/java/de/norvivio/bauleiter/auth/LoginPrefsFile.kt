/*
 * Serializable login preferences; defaults let decoding succeed when any key is missing.
 */
package de.norvivio.bauleiter.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginPrefsFile(
    val rememberMe: Boolean = false,
    val rememberedEmail: String = "",
    val recentEmails: List<String> = emptyList(),
)
