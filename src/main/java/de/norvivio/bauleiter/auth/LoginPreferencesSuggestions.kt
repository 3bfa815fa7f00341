/*
 * Picks the address to prefill: the remembered one if remember-me is on and it isn't blank,
 * otherwise the newest recent one, otherwise empty.
 */
@file:JvmName("LoginPreferencesKt")

package de.norvivio.bauleiter.auth

fun LoginPrefs.suggestedEmail(): String =
    when {
        rememberMe && rememberedEmail.isNotBlank() -> rememberedEmail
        recentEmails.isNotEmpty() -> recentEmails.first()
        else -> ""
    }
