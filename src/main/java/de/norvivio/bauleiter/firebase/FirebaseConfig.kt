package de.norvivio.bauleiter.firebase

/** The Firebase project id from FIREBASE_PROJECT_ID; null when unset or blank. */
val firebaseProjectId: String?
    get() = System.getenv("FIREBASE_PROJECT_ID")?.trim()?.takeIf { it.isNotEmpty() }
