package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/** Result of creating a project share. */
@Serializable
data class ProjectShareCreated(
    val shareId: String = "",
    val portalUrl: String = "",
    val token: String = "",
)
