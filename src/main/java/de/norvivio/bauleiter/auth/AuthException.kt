package de.norvivio.bauleiter.auth

/** An auth failure whose message can be shown to the user as it is. */
class AuthException(message: String) : Exception(message)
