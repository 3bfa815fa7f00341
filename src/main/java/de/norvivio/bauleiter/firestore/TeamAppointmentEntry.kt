/*
 * Ties one appointment assignment to its project id and name, plus a Wohnung that may be null.
 */
package de.norvivio.bauleiter.firestore

import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.Wohnung

data class TeamAppointmentEntry(
    val projectId: Long,
    val projectName: String,
    val assignment: AppointmentAssignment,
    val wohnung: Wohnung?
)
