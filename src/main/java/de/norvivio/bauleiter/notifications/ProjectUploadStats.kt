/*
 * Computes, for each project, how many window positions have uploaded content compared with the
 * project's total window count. loadProjectUploadStats loads each project's layout and
 * appointments and gathers the ID variants of every appointment whose team email matches a known
 * team. It fetches photos for all of those IDs in one UploadStatusCache call, then counts each
 * project separately. countWindowsWithContent matches each appointment to its team, picks a photo
 * record through resolvePhotos and marks positions as having content.
 */
package de.norvivio.bauleiter.notifications

import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.ProjectWindowLayout
import de.norvivio.bauleiter.excel.loadAppointments
import de.norvivio.bauleiter.excel.loadProjectWindowLayout
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.WohnungPhotos
import de.norvivio.bauleiter.firestore.bulkAppointmentIdVariants

data class ProjectUploadStats(
    val totalWindows: Int,
    val windowsWithContent: Int,
)

// ─── Upload-Statistik pro Projekt ─────────────────────────────────────────────

// Bevorzugt eine ID-Variante mit Inhalt, sonst die erste vorhandene.
private fun resolvePhotos(
    projectId: Long,
    assignment: AppointmentAssignment,
    team: Team,
    photosById: Map<String, WohnungPhotos>
): WohnungPhotos? {
    val ids = bulkAppointmentIdVariants(projectId, team, assignment.wohnungId, assignment.dateMillis)
    for (id in ids) {
        // The first variant whose record has content wins; a record without content is only taken
        // by the fallback below.
        photosById[id]?.takeIf { it.hasAny }?.let { return it }
    }
    return ids.firstNotNullOfOrNull { photosById[it] }
}

// Ohne explizite Positionen gelten alle Positionen der Wohnung.
private fun positionIdsForAssignment(
    assignment: AppointmentAssignment,
    layout: ProjectWindowLayout
): List<Long> =
    assignment.positionIds.ifEmpty { layout.positionIdsByWohnung[assignment.wohnungId] ?: emptyList() }

private fun countWindowsWithContent(
    projectId: Long,
    appointments: List<AppointmentAssignment>,
    teams: List<Team>,
    layout: ProjectWindowLayout,
    photosById: Map<String, WohnungPhotos>
): Int {
    // A set, so a position marked by several appointments or sources counts once; two appointments
    // both marking positions 3 and 5 give 2.
    val withContent = mutableSetOf<Long>()
    for (assignment in appointments) {
        // Appointments whose teamEmail matches no team, compared case-insensitively, are skipped.
        val team = teams.find { it.email.equals(assignment.teamEmail, ignoreCase = true) } ?: continue
        val photos = resolvePhotos(projectId, assignment, team, photosById) ?: continue
        for ((posIdStr, fp) in photos.fensterPhotos) {
            if (fp.hasAny) {
                // Keys that do not parse as Long are ignored.
                posIdStr.toLongOrNull()?.let { withContent.add(it) }
            }
        }
        // Before/after images or PDFs mark every assigned position, which falls back to all of the
        // Wohnung's positions when none are explicit.
        val assignedPosIds = positionIdsForAssignment(assignment, layout)
        if (photos.urlsBefore.isNotEmpty() || photos.urlsAfter.isNotEmpty()) {
            withContent.addAll(assignedPosIds)
        }
        if (photos.urlsPdfs.isNotEmpty()) {
            withContent.addAll(assignedPosIds)
        }
    }
    return withContent.size
}

suspend fun loadProjectUploadStats(
    projects: List<Project>,
    teams: List<Team>,
    idToken: String,
    forceRefresh: Boolean = false
): Result<Map<Long, ProjectUploadStats>> {
    // With no projects, nothing is loaded and an empty map is returned.
    if (projects.isEmpty()) return Result.success(emptyMap())
    val layouts = projects.associate { it.id to loadProjectWindowLayout(it.id) }
    val allAppointmentIds = mutableSetOf<String>()
    val appointmentsByProject = mutableMapOf<Long, List<AppointmentAssignment>>()
    for (project in projects) {
        val appointments = loadAppointments(project.id)
        appointmentsByProject[project.id] = appointments
        appointments.forEach { a ->
            val team = teams.find { it.email.equals(a.teamEmail, ignoreCase = true) } ?: return@forEach
            allAppointmentIds.addAll(bulkAppointmentIdVariants(project.id, team, a.wohnungId, a.dateMillis))
        }
    }
    // With no resolvable IDs the fetch is skipped, and every project reports its total with zero
    // content.
    if (allAppointmentIds.isEmpty()) {
        return Result.success(projects.associate { project ->
            val layout = layouts[project.id] ?: ProjectWindowLayout(0, emptyMap())
            project.id to ProjectUploadStats(layout.totalWindows, 0)
        })
    }
    // A failed fetch makes the whole result a failure.
    val photosMap = UploadStatusCache
        .getPhotos(allAppointmentIds, idToken, forceRefresh)
        .getOrElse { return Result.failure(it) }

    return Result.success(projects.associate { project ->
        val layout = layouts[project.id] ?: ProjectWindowLayout(0, emptyMap())
        val appointments = appointmentsByProject[project.id] ?: emptyList()
        val withContent = countWindowsWithContent(project.id, appointments, teams, layout, photosMap)
        project.id to ProjectUploadStats(
            totalWindows = layout.totalWindows,
            windowsWithContent = withContent.coerceAtMost(layout.totalWindows)
        )
    })
}
