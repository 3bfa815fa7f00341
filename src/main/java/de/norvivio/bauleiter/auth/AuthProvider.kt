package de.norvivio.bauleiter.auth

/** The one shared AuthRepository, built from the FIREBASE_API_KEY environment variable. */
object AuthProvider {
    val authRepository: AuthRepository by lazy {
        AuthRepository(createHttpClient(), System.getenv("FIREBASE_API_KEY").orEmpty().trim())
    }
}
