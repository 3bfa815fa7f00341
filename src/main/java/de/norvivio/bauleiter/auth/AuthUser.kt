package de.norvivio.bauleiter.auth

/** The signed-in Firebase user; idToken is replaced on every refresh. */
data class AuthUser(
    val uid: String,
    val email: String?,
    val idToken: String,
    val refreshToken: String,
)
