/*
 * Suspending wrappers let coroutine callers reach the project, archive, window layout and
 * appointment storage without blocking their own thread. Each function switches to Dispatchers.IO,
 * forwards its arguments unchanged to the matching db-layer function and returns that function's
 * result.
 */
package de.norvivio.bauleiter.excel

import de.norvivio.bauleiter.db.createTablesAndInsert
import de.norvivio.bauleiter.db.deleteAppointmentFromDb
import de.norvivio.bauleiter.db.loadAppointmentsFromDb
import de.norvivio.bauleiter.db.loadArchivedProjectsFromDb
import de.norvivio.bauleiter.db.loadProjectDataFromDb
import de.norvivio.bauleiter.db.loadProjectWindowLayoutFromDb
import de.norvivio.bauleiter.db.loadProjectsFromDb
import de.norvivio.bauleiter.db.deleteProjectFromDb
import de.norvivio.bauleiter.db.reconcileLocalArchiveFlagsInDb
import de.norvivio.bauleiter.db.saveAppointmentToDb
import de.norvivio.bauleiter.db.setProjectArchiveStateInDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadProjects(): List<Project> = withContext(Dispatchers.IO) {
    loadProjectsFromDb()
}

suspend fun loadArchivedProjects(): List<Project> = withContext(Dispatchers.IO) {
    loadArchivedProjectsFromDb()
}

/**
 * archivedAt is forwarded as given, and nothing here checks it against the archived flag.
 */
suspend fun setProjectArchiveState(
    projectId: Long,
    archived: Boolean,
    archivedAt: Long?
) = withContext(Dispatchers.IO) {
    setProjectArchiveStateInDb(projectId, archived, archivedAt)
}

/**
 * Only hands the cloud archive status list to the db layer, which does all the matching against
 * local projects.
 */
suspend fun reconcileLocalArchiveFlags(
    cloudProjects: List<CloudProjectArchiveStatus>
) = withContext(Dispatchers.IO) {
    reconcileLocalArchiveFlagsInDb(cloudProjects)
}

/**
 * A null result comes straight from the db layer, so callers must handle it.
 */
suspend fun loadProjectData(projectId: Long): ExcelReadResult? = withContext(Dispatchers.IO) {
    loadProjectDataFromDb(projectId)
}

suspend fun loadProjectWindowLayout(projectId: Long): ProjectWindowLayout = withContext(Dispatchers.IO) {
    // The DB layer returns (total window count, position ids grouped by Wohnung)
    val (total, byWohnung) = loadProjectWindowLayoutFromDb(projectId)
    // Wrapping the pair lets callers read named fields instead of pair positions.
    ProjectWindowLayout(total, byWohnung)
}

suspend fun deleteProject(projectId: Long) = withContext(Dispatchers.IO) {
    deleteProjectFromDb(projectId)
}

/**
 * A whole Excel read result is written in one db call, which both creates the tables and inserts
 * the rows.
 */
suspend fun persistBauleiterData(result: ExcelReadResult) = withContext(Dispatchers.IO) {
    createTablesAndInsert(result)
}

suspend fun saveAppointment(projectId: Long, assignment: AppointmentAssignment) = withContext(Dispatchers.IO) {
    saveAppointmentToDb(projectId, assignment)
}

suspend fun loadAppointments(projectId: Long): List<AppointmentAssignment> = withContext(Dispatchers.IO) {
    loadAppointmentsFromDb(projectId)
}

suspend fun deleteAppointment(projectId: Long, assignment: AppointmentAssignment) = withContext(Dispatchers.IO) {
    deleteAppointmentFromDb(projectId, assignment)
}
