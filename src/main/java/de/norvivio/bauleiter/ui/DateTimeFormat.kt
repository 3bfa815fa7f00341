package de.norvivio.bauleiter.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** The day of [millis] in the local time zone, e.g. "16.12.2026". */
fun formatDateFromMillis(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().format(dateFormat)

/** "08:05" when both parts are set, otherwise exactly "Not set yet" (the export compares with it). */
fun formatTimeOrNotSet(hour: Int?, minute: Int?): String =
    if (hour == null || minute == null) "Not set yet" else "%02d:%02d".format(hour, minute)
