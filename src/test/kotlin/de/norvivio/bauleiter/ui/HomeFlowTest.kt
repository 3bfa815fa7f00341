/*
 * Drives the Home dashboard's helper functions as a manager account and checks the Compose state
 * they write and the data stored behind them. Each test persists a project locally and saves it to
 * the cloud before acting. The helpers receive the mutableStateOf holders kept as fields, the same
 * way the screen hands them over, and several of them reload all of those holders after acting.
 * The upload test depends on its order: hydrate to pick up the team's upload, mark it seen, then
 * hydrate the uploads panel again to show it stays gone.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.mutableStateOf
import de.norvivio.bauleiter.TestCloud
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.loadArchivedProjects
import de.norvivio.bauleiter.excel.persistBauleiterData
import de.norvivio.bauleiter.excel.saveAppointment
import de.norvivio.bauleiter.firestore.MediaKind
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.buildAppointmentId
import de.norvivio.bauleiter.firestore.saveBauleiterProjectToCloud
import de.norvivio.bauleiter.firestore.uploadAppointmentMedia
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.media.MediaUploadScope
import de.norvivio.bauleiter.media.PhotoBeforeAfter
import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.notifications.ProjectUploadStats
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Home's dashboard: its load, the card's archive and "Mark all seen". */
class HomeFlowTest {
    /**
     * Held as fields so that several helper calls in one test read and write the same holders, as
     * the screen's remembered state would.
     */
    private val savedProjects = mutableStateOf<List<Project>>(emptyList())
    private val isChecking = mutableStateOf(false)
    private val checkError = mutableStateOf<String?>(null)
    private val cloudIds = mutableStateOf<Set<Long>>(emptySet())
    private val teams = mutableStateOf<List<Team>>(emptyList())
    private val stats = mutableStateOf<Map<Long, ProjectUploadStats>>(emptyMap())
    private val uploads = mutableStateOf<List<NewTeamUpload>>(emptyList())

    @Test
    fun `a team's new upload shows with progress, is marked seen and does not come back`() = runBlocking {
        // manager() also returns the company, whose inviteCode is what lets the team account below
        // join it.
        val (manager, company) = TestCloud.manager()
        val teamAccount = TestCloud.team(company.inviteCode, "Team West")
        val data = TestCloud.project()
        persistBauleiterData(data)
        // getOrThrow makes a failed cloud save fail the test here rather than show up later as a
        // confusing assertion.
        saveBauleiterProjectToCloud(data.project, data.wohnungen, data.positionen, emptyList(), manager.token()).getOrThrow()
        val window = data.positionen[0]
        // Starts at 9:00 with no end time and no position list, assigned to the team account's
        // e-mail.
        val assignment = AppointmentAssignment(teamAccount.email, "Team West", window.wohnungId, 1_767_225_600_000, 9, 0, null, null, emptyList())
        saveAppointment(data.project.id, assignment)
        // Built from the team's uid and the same dateMillis, so it names the appointment the
        // upload below is attached to and the dashboard later reports.
        val appointmentId = buildAppointmentId(data.project.id, teamAccount.uid, window.wohnungId, assignment.dateMillis)
        // Uploaded as the team with the team's own token; one after-photo for the first window's
        // id is what later counts that window as having content.
        uploadAppointmentMedia(
            appointmentId, teamAccount.uid, "bau_f1_after_1.jpg", ByteArray(10) { 1 }, "image/jpeg", MediaKind.Photo,
            MediaUploadScope.Fenster, window.id.toString(), PhotoBeforeAfter.After, teamAccount.token(),
        ).getOrThrow()

        homeScreenSectionHydrate(manager.repository, isChecking, checkError, cloudIds, teams, stats, uploads, AppLanguage.EN, savedProjects)
        assertNull(checkError.value)
        assertTrue(data.project.id in cloudIds.value)
        assertEquals(listOf("Team West"), teams.value.map { it.displayName })
        // The project has three windows and one of them now has media, hence ProjectUploadStats(3,
        // 1).
        assertEquals(ProjectUploadStats(3, 1), stats.value[data.project.id])
        assertEquals(appointmentId, uploads.value.single().appointmentId)

        // A throwaway busy flag is passed because only the uploads list is checked.
        homeScreenUploadsMarkSeen(manager.repository, mutableStateOf(false), savedProjects, teams, uploads)
        assertTrue(uploads.value.isEmpty())
        // Reloading through the panel's hydrate shows the seen mark was kept by the repository,
        // not only cleared from the local list.
        homeScreenUploadsPanelHydrate(manager.repository, isChecking, checkError, cloudIds, teams, stats, uploads, AppLanguage.EN, savedProjects)
        assertTrue(uploads.value.isEmpty())
    }

    @Test
    fun `archiving from a card moves the project to the archive`() = runBlocking {
        val (manager, _) = TestCloud.manager()
        val data = TestCloud.project()
        persistBauleiterData(data)
        saveBauleiterProjectToCloud(data.project, data.wohnungen, data.positionen, emptyList(), manager.token()).getOrThrow()
        val toArchive = mutableStateOf<Project?>(data.project)
        val archiveError = mutableStateOf<String?>(null)

        // archiveProject gets every dashboard holder because it reloads the dashboard once the
        // project is archived.
        archiveProject(
            manager.repository, AppLanguage.EN, data.project, archiveError, mutableStateOf(false), toArchive,
            isChecking, checkError, cloudIds, teams, stats, uploads, savedProjects,
        )
        assertNull(archiveError.value)
        // A cleared toArchive shows the action finished successfully.
        assertNull(toArchive.value)
        assertTrue(savedProjects.value.none { it.id == data.project.id })
        // Read back through loadArchivedProjects, so the project really moved to the archive
        // instead of just being filtered out of the list.
        assertTrue(loadArchivedProjects().any { it.id == data.project.id })
    }
}
