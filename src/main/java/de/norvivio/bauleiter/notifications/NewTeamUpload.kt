package de.norvivio.bauleiter.notifications

/**
 * Carries the same fields as AppointmentLookup plus photo and PDF counts; the start time defaults
 * to null.
 */
data class NewTeamUpload(
    val appointmentId: String,
    val projectId: Long,
    val projectName: String,
    val teamEmail: String,
    val teamName: String,
    val wohnungId: Long,
    val dateMillis: Long,            // Appointment date in epoch millis
    val startHour: Int? = null,      // Start hour (e.g., 14 for 14:30), may be null
    val startMinute: Int? = null,    // Start minute (e.g., 30 for 14:30), may be null
    val photoCount: Int,
    val pdfCount: Int,
)
