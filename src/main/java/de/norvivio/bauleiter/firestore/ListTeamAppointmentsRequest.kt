/*
 * Serializable request identifying a team by email and uid; both fields may be omitted when
 * decoding.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
data class ListTeamAppointmentsRequest(
  val teamEmail: String = "",
  val teamUid: String = ""
)
