/*
 * Changes the saved login choices by reading the whole stored record, copying it with new fields
 * and writing it back, so fields a call does not set keep their stored values.
 */
package de.norvivio.bauleiter.auth

object LoginPreferences {
    fun load(): LoginPrefs = readFile().let { LoginPrefs(it.rememberMe, it.rememberedEmail, it.recentEmails) }

    /**
     * Turning remember-me off clears the remembered address, but the recent list is kept.
     */
    fun saveRememberMe(enabled: Boolean, email: String = "") {
        val current = readFile()
        writeFile(
            current.copy(
                rememberMe = enabled,
                rememberedEmail = if (enabled) email.trim() else "",
            ),
        )
    }

    fun recordSuccessfulLogin(email: String, rememberMe: Boolean) {
        val trimmed = email.trim()
        // A blank address returns before anything is written.
        if (trimmed.isBlank()) return
        val current = readFile()
        // Most recent address first, without case-insensitive duplicates, at most 8 entries.
        val recent = (listOf(trimmed) + current.recentEmails.filterNot { it.equals(trimmed, ignoreCase = true) })
            .take(MAX_RECENT_EMAILS)
        writeFile(
            current.copy(
                rememberMe = rememberMe,
                rememberedEmail = if (rememberMe) trimmed else "",
                recentEmails = recent,
            ),
        )
    }
}
