package de.norvivio.bauleiter.notifications

/** Internal data class for appointment metadata lookup. */
internal data class AppointmentLookup(
    val appointmentId: String,
    val projectId: Long,
    val projectName: String,
    val teamEmail: String,
    val teamName: String,
    val wohnungId: Long,
    val dateMillis: Long,             // Appointment date in epoch millis
    val startHour: Int?,              // Start hour (e.g., 14 for 14:30), may be null
    val startMinute: Int?,            // Start minute (e.g., 30 for 14:30), may be null
)
