/*
 * Holds one team appointment as a serializable record; every field has a default, so decoding
 * fills absent fields with empty strings, zero, null or an empty list.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/**
 * Start and end times are nullable hour and minute pairs, so an appointment can carry a date
 * without a time of day.
 */
@Serializable
data class CloudTeamAppointment(
    val id: String = "",
    val projectId: String = "",
    val projectSheetName: String = "",
    val teamEmail: String = "",
    val teamName: String = "",
    val wohnungId: String = "",
    val dateMillis: Long = 0L,
    val startHour: Int? = null,
    val startMinute: Int? = null,
    val endHour: Int? = null,
    val endMinute: Int? = null,
    val positionIds: List<String> = emptyList(),
    val teamUid: String = "",
)
