package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/**
 * Team appointments response.
 *
 * Wire shape:
 * ```
 * { "appointments": [CloudTeamAppointment, …] }
 * ```
 *
 * A missing `appointments` field decodes as an empty list.
 */
@Serializable
data class ListTeamAppointmentsResponse(
    val appointments: List<CloudTeamAppointment> = emptyList(),
)
