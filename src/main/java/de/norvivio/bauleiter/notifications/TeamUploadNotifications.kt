/*
 * Finds appointments whose team uploads (photos, PDFs) differ from what was last marked as seen,
 * and records uploads as seen. For each project, appointments are loaded and matched to a team by
 * case-insensitive e-mail. Each match is expanded into its ID variants through
 * `bulkAppointmentIdVariants`. The `WohnungPhotos` for those IDs come from `UploadStatusCache` and
 * are compared, per appointment ID, with the fingerprint stored in `SeenUploadStore`. The two mark
 * functions write the current fingerprints back, so a later check reports an ID again only once
 * its URL set changes.
 */
package de.norvivio.bauleiter.notifications

import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.loadAppointments
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.WohnungPhotos
import de.norvivio.bauleiter.firestore.bulkAppointmentIdVariants

/**
 * Prüft alle Termine aller Projekte und liefert die, für die seit
 * dem letzten Check neue Uploads vorliegen (oder die noch nie gesehen wurden).
 *
 * Vergleicht Fingerabdrücke der URLs mit [SeenUploadStore]; bereits gesehene Uploads werden übersprungen.
 *
 * [forceRefresh] wird an [UploadStatusCache] weitergereicht.
 */
suspend fun checkForNewTeamUploads(
    projects: List<Project>,
    teams: List<Team>,
    idToken: String,
    forceRefresh: Boolean = false,
): Result<List<NewTeamUpload>> {
    // Empty projects or teams return an empty success without loading appointments or querying the
    // cache.
    if (projects.isEmpty() || teams.isEmpty()) return Result.success(emptyList())

    // Alle Appointment-IDs aller Projekte sammeln
    val allAppointmentsToCheck = mutableListOf<AppointmentLookup>()
    // Serves both as the dedup set and as the ID set sent to the cache. When a variant ID repeats,
    // the first appointment that produced it keeps its project and team data.
    val uniqueIds = mutableSetOf<String>()

    for (project in projects) {
        val appointments = loadAppointments(project.id)
        for (appt in appointments) {
            // Appointments whose team e-mail matches no known team are skipped entirely and never
            // checked.
            val team = teams.find { it.email.equals(appt.teamEmail, ignoreCase = true) } ?: continue
            // A blank stored team name falls back to the team's display name.
            val storedTeamName = appt.teamName.ifBlank { team.displayName }
            for (id in bulkAppointmentIdVariants(project.id, team, appt.wohnungId, appt.dateMillis)) {
                if (!uniqueIds.add(id)) continue
                allAppointmentsToCheck.add(
                    AppointmentLookup(
                        appointmentId = id,
                        projectId = project.id,
                        projectName = project.sheetName,
                        teamEmail = appt.teamEmail,
                        teamName = storedTeamName,
                        wohnungId = appt.wohnungId,
                        dateMillis = appt.dateMillis,
                        startHour = appt.startHour,
                        startMinute = appt.startMinute,
                    )
                )
            }
        }
    }

    if (allAppointmentsToCheck.isEmpty()) return Result.success(emptyList())

    val photosResult = UploadStatusCache.getPhotos(
        appointmentIds = uniqueIds,
        idToken = idToken,
        forceRefresh = forceRefresh,
    )
    // A failed fetch aborts the whole check. The lambda returns from the enclosing function with
    // that failure.
    val photosMap = photosResult.getOrElse { return Result.failure(it) }
    val seenFingerprints = SeenUploadStore.loadFingerprints()

    // An entry is dropped if the cache has no photos for the ID, if nothing is uploaded, or if its
    // fingerprint equals the stored one.
    val newUploads = allAppointmentsToCheck.mapNotNull { appt ->
        val photos = photosMap[appt.appointmentId] ?: return@mapNotNull null
        if (!photos.hasAny) return@mapNotNull null
        val fingerprint = photos.uploadFingerprint()
        // Adding or removing any URL changes the fingerprint, so the appointment is reported
        // again.
        if (seenFingerprints[appt.appointmentId] == fingerprint) return@mapNotNull null // Schon gesehen
        NewTeamUpload(
            appointmentId = appt.appointmentId,
            projectId = appt.projectId,
            projectName = appt.projectName,
            teamEmail = appt.teamEmail,
            teamName = appt.teamName,
            wohnungId = appt.wohnungId,
            dateMillis = appt.dateMillis,
            startHour = appt.startHour,
            startMinute = appt.startMinute,
            photoCount = photos.totalPhotoCount(),
            pdfCount = photos.urlsPdfs.size,
        )
    }

    // Keeps only the first upload per appointment ID.
    return Result.success(newUploads.distinctBy { it.appointmentId })
}

/** Map-Key aus Projekt, Wohnung, Datum und normalisierter Team-E-Mail. */
fun appointmentUploadKey(projectId: Long, wohnungId: Long, dateMillis: Long, teamEmail: String): String =
    "${projectId}_${wohnungId}_${dateMillis}_${teamEmail.trim().lowercase()}"

/** Ordnet Benachrichtigungen nach [appointmentUploadKey] zu. */
fun List<NewTeamUpload>.groupByAppointmentKey(): Map<String, NewTeamUpload> =
    associateBy { appointmentUploadKey(it.projectId, it.wohnungId, it.dateMillis, it.teamEmail) }

/** Gruppiert nach normalisierter Team-E-Mail. */
fun List<NewTeamUpload>.groupByTeamEmail(): Map<String, List<NewTeamUpload>> =
    groupBy { it.teamEmail.trim().lowercase() }

/**
 * Markiert alle aktuell vorhandenen Uploads dieses Termins als gesehen.
 */
suspend fun markAppointmentUploadSeen(appointmentId: String, photos: WohnungPhotos) {
    // With a blank ID or no uploads, nothing is written and any earlier fingerprint stays.
    if (appointmentId.isBlank() || !photos.hasAny) return
    // Loads the whole map and saves it back with one entry replaced, so the fingerprints of other
    // appointments are kept.
    val fp = SeenUploadStore.loadFingerprints().toMutableMap()
    fp[appointmentId] = photos.uploadFingerprint()
    SeenUploadStore.saveFingerprints(fp)
}

/** Markiert alle derzeitigen Uploads aller Projekte als gesehen. */
suspend fun markTeamUploadsSeen(
    projects: List<Project>,
    teams: List<Team>,
    idToken: String,
) {
    if (projects.isEmpty() || teams.isEmpty()) return
    val allIds = mutableSetOf<String>()
    for (project in projects) {
        for (appt in loadAppointments(project.id)) {
            val team = teams.find { it.email.equals(appt.teamEmail, ignoreCase = true) } ?: continue
            allIds.addAll(bulkAppointmentIdVariants(project.id, team, appt.wohnungId, appt.dateMillis))
        }
    }
    if (allIds.isEmpty()) return
    // Forces a refresh so that the marks reflect current uploads rather than cached ones.
    val photosResult = UploadStatusCache.getPhotos(
        appointmentIds = allIds,
        idToken = idToken,
        forceRefresh = true,
    )
    // On failure nothing is saved and no error is reported to the caller.
    photosResult.onSuccess { map ->
        val fp = SeenUploadStore.loadFingerprints().toMutableMap()
        for ((id, photos) in map) {
            // IDs without uploads leave their earlier fingerprint untouched.
            if (photos.hasAny) fp[id] = photos.uploadFingerprint()
        }
        SeenUploadStore.saveFingerprints(fp)
    }
}

/** Einfacher Fingerabdruck eines Uploads (URL-Listen), um Änderungen zu erkennen. */
fun WohnungPhotos.uploadFingerprint(): String {
    // Lists are sorted so that order changes alone don't count as new. Example: before [b, a],
    // after [] and PDFs [p] give "a|b|p". Window entries are added in sorted key order.
    val parts = mutableListOf<String>()
    parts.addAll(urlsBefore.sorted())
    parts.addAll(urlsAfter.sorted())
    parts.addAll(urlsPdfs.sorted())
    for ((key, fp) in fensterPhotos.toSortedMap()) {
        parts.add("$key:b:${fp.urlsBefore.sorted().joinToString(",")}")
        parts.add("$key:a:${fp.urlsAfter.sorted().joinToString(",")}")
    }
    return parts.joinToString("|")
}

/**
 * Counts only window photos when any windows exist, otherwise the top-level lists. PDFs are never
 * counted. Example: windows with 1+2 and 0+1 photos give 4.
 */
fun WohnungPhotos.totalPhotoCount(): Int =
    if (fensterPhotos.isNotEmpty()) {
        fensterPhotos.values.sumOf { it.urlsBefore.size + it.urlsAfter.size }
    } else {
        urlsBefore.size + urlsAfter.size
    }
