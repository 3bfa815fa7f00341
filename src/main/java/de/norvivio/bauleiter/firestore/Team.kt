package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/**
 * A team of the company. id is the team's uid, or its email for teams known only from an
 * appointment.
 */
@Serializable
data class Team(
    val id: String,
    val email: String,
    val displayName: String,
)
