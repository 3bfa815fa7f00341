/*
 * Runs the Projects and Archive screens' action helpers as a signed-in manager and checks both the
 * state holders they update and the stored data behind them. The four fields are the list screen's
 * state; saving, archiving and syncing reload them after acting, which is why those helpers
 * receive all of them. The paths covered are saving an imported project and opening it, archive
 * and unarchive, refusing to archive a project that exists only locally, deleting with and without
 * sign-in, replacing local projects from the cloud, and the sidebar's own cloud sync. Most tests
 * persist the project locally and save it to the cloud before acting.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.mutableStateOf
import de.norvivio.bauleiter.TestCloud
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.loadAppointments
import de.norvivio.bauleiter.excel.loadArchivedProjects
import de.norvivio.bauleiter.excel.loadProjectData
import de.norvivio.bauleiter.excel.loadProjects
import de.norvivio.bauleiter.excel.persistBauleiterData
import de.norvivio.bauleiter.firestore.ProjectDeleteOptions
import de.norvivio.bauleiter.firestore.fetchCloudSyncedProjectIds
import de.norvivio.bauleiter.firestore.saveBauleiterProjectToCloud
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.notifications.ProjectUploadStats
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Projects and Archive screens' actions, as their buttons call them. */
class ProjectsFlowTest {
    private val savedProjects = mutableStateOf<List<Project>>(emptyList())
    private val isLoadingStats = mutableStateOf(false)
    private val cloudIds = mutableStateOf<Set<Long>>(emptySet())
    private val stats = mutableStateOf<Map<Long, ProjectUploadStats>>(emptyMap())

    @Test
    fun `an imported project is saved to the cloud, listed with its stats and opened`() = runBlocking {
        val (manager, _) = TestCloud.manager()
        val data = TestCloud.project()
        persistBauleiterData(data)
        var opened: ExcelReadResult? = null
        // The open callback only records the data handed to it, so the test can compare it with
        // what was saved.
        saveProjectAndOpen(manager.repository, { opened = it }, data, cloudIds, isLoadingStats, stats, savedProjects)

        assertEquals(data, opened)
        assertTrue(data.project.id in cloudIds.value)
        assertTrue(savedProjects.value.any { it.id == data.project.id })
        // Stats are loaded straight after the save: three windows, none of them with media yet.
        assertEquals(ProjectUploadStats(totalWindows = 3, windowsWithContent = 0), stats.value[data.project.id])
        // Checked against the cloud as well, so the id in cloudIds is not merely set in local
        // state.
        assertEquals(setOf(data.project.id), fetchCloudSyncedProjectIds(manager.token()).getOrThrow())
    }

    @Test
    fun `archive leaves the list, unarchive brings it back`() = runBlocking {
        val (manager, _) = TestCloud.manager()
        val data = TestCloud.project()
        persistBauleiterData(data)
        saveBauleiterProjectToCloud(data.project, data.wohnungen, data.positionen, emptyList(), manager.token()).getOrThrow()
        val error = mutableStateOf<String?>(null)
        val isArchiving = mutableStateOf(false)
        val toArchive = mutableStateOf<Project?>(data.project)

        // ArchiveProjectAction is built and invoked at once through the trailing ().
        ArchiveProjectAction(manager.repository, AppLanguage.EN, data.project, error, isArchiving, toArchive, isLoadingStats, cloudIds, stats, savedProjects)()
        assertNull(error.value)
        assertNull(toArchive.value)
        // isArchiving must be reset once the action has finished.
        assertFalse(isArchiving.value)
        assertTrue(savedProjects.value.none { it.id == data.project.id })
        // single fails if the archive holds the project twice, and the stored copy must carry
        // archived = true.
        assertTrue(loadArchivedProjects().single { it.id == data.project.id }.archived)

        var busy = false
        var unarchived = false
        // unarchiveProject reports through callbacks instead of state holders: one for errors, one
        // for the busy flag, one on completion.
        unarchiveProject(manager.repository, AppLanguage.EN, data.project.id, { error.value = it }, { busy = it }, { unarchived = true })
        // busy must end false, so the flag raised during the call is lowered again.
        assertTrue(unarchived && !busy)
        assertTrue(loadProjects().any { it.id == data.project.id })
        assertTrue(loadArchivedProjects().none { it.id == data.project.id })
    }

    @Test
    fun `a local-only project cannot be archived and keeps its place`() = runBlocking {
        val (manager, _) = TestCloud.manager()
        val data = TestCloud.project()
        persistBauleiterData(data)
        val error = mutableStateOf<String?>(null)
        val toArchive = mutableStateOf<Project?>(data.project)
        // No cloud save in this test, so archiving fails: an error is set and nothing is moved.
        ArchiveProjectAction(manager.repository, AppLanguage.EN, data.project, error, mutableStateOf(false), toArchive, isLoadingStats, cloudIds, stats, savedProjects)()
        assertTrue(error.value != null)
        // On failure toArchive keeps the project instead of being cleared.
        assertEquals(data.project, toArchive.value)
        assertTrue(loadProjects().any { it.id == data.project.id })
    }

    @Test
    fun `delete removes the project locally and in the cloud, and refuses cloud options without sign-in`() = runBlocking {
        val (manager, _) = TestCloud.manager()
        val data = TestCloud.project()
        persistBauleiterData(data)
        saveBauleiterProjectToCloud(data.project, data.wohnungen, data.positionen, emptyList(), manager.token()).getOrThrow()
        val deleteError = mutableStateOf<String?>(null)
        var deleted = false

        // With a null repository the delete is refused before anything is removed; the expected
        // sign-in error shows that the default ProjectDeleteOptions include the cloud.
        deleteProjectWithCloud(ProjectDeleteOptions(), null, AppLanguage.EN, data.project, { deleted = true }, mutableStateOf(false), deleteError, mutableStateOf(true))
        assertEquals(translate(AppLanguage.EN, "projectDelete.errorSignInRequiredCloud"), deleteError.value)
        assertFalse(deleted)
        // The local data survives the refused delete.
        assertTrue(loadProjectData(data.project.id) != null)

        // The same call signed in removes the local data and the cloud's synced id alike.
        deleteProjectWithCloud(ProjectDeleteOptions(), manager.repository, AppLanguage.EN, data.project, { deleted = true }, mutableStateOf(false), deleteError, mutableStateOf(true))
        assertTrue(deleted)
        assertNull(deleteError.value)
        assertNull(loadProjectData(data.project.id))
        assertTrue(fetchCloudSyncedProjectIds(manager.token()).getOrThrow().isEmpty())
    }

    @Test
    fun `sync from cloud replaces the local projects with the company's cloud projects`() = runBlocking {
        val (manager, _) = TestCloud.manager()
        val cloud = TestCloud.project()
        // An appointment on the first Wohnung at 7:30 is saved along with the cloud project, so
        // the sync has to bring appointments down as well.
        val appointment = AppointmentAssignment("t@example.test", "Team", cloud.wohnungen[0].id, 1_767_225_600_000, 7, 30, null, null, emptyList())
        saveBauleiterProjectToCloud(cloud.project, cloud.wohnungen, cloud.positionen, listOf(appointment), manager.token()).getOrThrow()
        // A second project saved only locally, which the sync is expected to drop.
        val localOnly = TestCloud.project()
        persistBauleiterData(localOnly)
        // savedProjects is filled from local storage first, so the test can see the sync replace
        // it.
        savedProjects.value = loadProjects()
        val message = mutableStateOf<String?>(null)
        val isSyncing = mutableStateOf(false)

        syncFromCloud(manager.repository, AppLanguage.EN, message, isSyncing, savedProjects, isLoadingStats, cloudIds, stats)
        // The success message carries the number of synced projects, here 1.
        assertEquals(translate(AppLanguage.EN, "syncSuccessProjects", 1), message.value)
        assertFalse(isSyncing.value)
        assertEquals(listOf(cloud.project.id), savedProjects.value.map { it.id })
        assertEquals(cloud.wohnungen, loadProjectData(cloud.project.id)!!.wohnungen)
        assertEquals(listOf(appointment), loadAppointments(cloud.project.id))
        assertNull(loadProjectData(localOnly.project.id))
    }

    @Test
    fun `the sidebar sync ends with its status and unlocks navigation`() = runBlocking {
        val (manager, _) = TestCloud.manager()
        val status = mutableStateOf<String?>(null)
        val isSyncing = mutableStateOf(false)
        // Fully qualified to call the top-level syncFromCloud of the root package, which takes
        // fewer holders than the one in this package.
        de.norvivio.bauleiter.syncFromCloud(manager.repository, AppLanguage.EN, status, isSyncing)
        // A new manager has no cloud projects, so the success status carries 0.
        assertEquals(translate(AppLanguage.EN, "syncFromCloudSuccess", 0), status.value)
        assertFalse(isSyncing.value)
    }
}
