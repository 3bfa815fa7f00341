package de.norvivio.bauleiter.excel

import kotlinx.serialization.Serializable

/**
 * An appointment (Termin) of a team for one Wohnung on one day. Times are null when not set;
 * positionIds are the windows to fit, empty for all of the Wohnung.
 */
@Serializable
data class AppointmentAssignment(
    val teamEmail: String,
    val teamName: String,
    val wohnungId: Long,
    val dateMillis: Long,
    val startHour: Int?,
    val startMinute: Int?,
    val endHour: Int?,
    val endMinute: Int?,
    val positionIds: List<Long>,
)
