/*
 * A fixed snapshot of login choices; the defaults mean nothing is remembered.
 */
package de.norvivio.bauleiter.auth

data class LoginPrefs(
    val rememberMe: Boolean = false,
    val rememberedEmail: String = "",
    val recentEmails: List<String> = emptyList(),
)
