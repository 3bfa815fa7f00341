/*
 * Collects team appointment entries under a single project id and name.
 */
package de.norvivio.bauleiter.firestore

data class TeamProjectGroup(
    val projectId: Long,
    val projectName: String,
    val appointments: List<TeamAppointmentEntry>
)
