/*
 * Checks that the Import screen's assign and delete paths keep three copies of the appointments in
 * step: the local store, the team's own schedule and the project's copy in the cloud. The inner
 * Screen class sets up a manager, one team that joined by invite code and the state holders the
 * screen owns, and offers one reader for each copy so a test can compare all three after every
 * step. Assigning goes through importDataSync and deleting through ImportDataScreenDeleteSync. A
 * changed date is handled as a delete followed by an assign, in that order.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.mutableStateOf
import de.norvivio.bauleiter.TestCloud
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.loadAppointments
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.fetchTeamScheduleFromCloud
import de.norvivio.bauleiter.firestore.listTeams
import de.norvivio.bauleiter.firestore.loadBauleiterProjectsFromCloud
import de.norvivio.bauleiter.i18n.LanguagePreferences
import de.norvivio.bauleiter.i18n.translate
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Import screen's assign, edit and delete, run the way the screen runs them, against the stand-in. */
class ImportDataSyncTest {
    /**
     * The appointment date used by every test, in milliseconds; the move test adds 86,400,000 to
     * it.
     */
    private val day = 1_767_225_600_000L

    /** A manager with one team, a project and the screen's state for it. */
    private inner class Screen(teamKnown: Boolean = true) {
        val data: ExcelReadResult = TestCloud.project()
        val assignments = mutableStateOf<List<AppointmentAssignment>>(emptyList())
        val syncMessage = mutableStateOf<String?>(null)
        val isSyncing = mutableStateOf(false)
        val manager: TestCloud.Account
        val team: TestCloud.Account
        val teams: List<Team>

        /**
         * runBlocking is needed because the init block is no suspend context, while the account
         * setup suspends.
         */
        init {
            val (m, company) = runBlocking { TestCloud.manager() }
            manager = m
            team = runBlocking { TestCloud.team(company.inviteCode, "Team Nord") }
            // With teamKnown false the list stays empty, so the sync cannot map the assignee's
            // e-mail to a team uid; the delete test relies on this to get an appointment kept
            // under its e-mail based id.
            teams = if (teamKnown) runBlocking { listTeams(m.token(), m.uid).getOrThrow() } else emptyList()
        }

        /**
         * Builds an appointment for the Wohnung at the given index, 8:00 to 12:30, listing that
         * Wohnung's first position; first throws if the Wohnung has no position.
         */
        fun appointment(wohnung: Int) =
            AppointmentAssignment(team.email, "Team Nord", data.wohnungen[wohnung].id, day, 8, 0, 12, 30, listOf(data.positionen.first { it.wohnungId == data.wohnungen[wohnung].id }.id))

        /**
         * signedIn = false passes a null repository, the signed-out case, in which only the local
         * save happens.
         */
        suspend fun assign(vararg new: AppointmentAssignment, signedIn: Boolean = true) =
            importDataSync(new.toList(), manager.repository.takeIf { signedIn }, data.project.id, syncMessage, data, isSyncing, teams, assignments)

        /**
         * withTeams lets a test delete with a team list that the earlier sync did not have.
         */
        suspend fun delete(a: AppointmentAssignment, withTeams: List<Team> = teams) =
            ImportDataScreenDeleteSync(data.project.id, a, manager.repository, withTeams, data, isSyncing, syncMessage, assignments).run()

        /**
         * Reads the schedule as the team itself, with its own token, and flattens every entry to
         * its assignment.
         */
        suspend fun teamSees() = fetchTeamScheduleFromCloud(Team(team.uid, team.email, "Team Nord"), team.token()).getOrThrow()
            .flatMap { it.appointments }.map { it.assignment }.toSet()

        /**
         * single() fails the test if the manager's cloud holds anything other than this one
         * project.
         */
        suspend fun cloudCopy() = loadBauleiterProjectsFromCloud(manager.token()).getOrThrow().single().appointments.toSet()

        suspend fun local() = loadAppointments(data.project.id).toSet()
    }

    /**
     * Expected messages are translated in the language LanguagePreferences currently holds.
     */
    private fun t(key: String) = translate(LanguagePreferences.load(), key)

    @Test
    fun `assigned appointments are saved locally, reach the team and the project's cloud copy`() = runBlocking {
        val s = Screen()
        val first = s.appointment(0)
        // The second appointment has no start time, so an assignment with null hours must
        // round-trip too.
        val second = s.appointment(1).copy(startHour = null, startMinute = null)
        s.assign(first, second)

        assertEquals(setOf(first, second), s.local())
        assertEquals(setOf(first, second), s.assignments.value.toSet())
        // Read after importDataSync returns, by which point isSyncing must already be false again.
        assertEquals(t("importData.syncedToFirebase"), s.syncMessage.value)
        assertFalse(s.isSyncing.value)
        assertEquals(setOf(first, second), s.teamSees())
        assertEquals(setOf(first, second), s.cloudCopy())
    }

    @Test
    fun `an edited time replaces the appointment and a new date moves it`() = runBlocking {
        val s = Screen()
        val original = s.appointment(0)
        s.assign(original)
        val later = original.copy(startHour = 9, startMinute = 15, endHour = 16, endMinute = 0)
        // Same Wohnung and date, so the second assign replaces the first instead of adding one,
        // leaving a single entry in the state list.
        s.assign(later)
        assertEquals(listOf(later), s.assignments.value)
        assertEquals(setOf(later), s.local())
        assertEquals(setOf(later), s.teamSees())

        // A changed date: the screen deletes the old appointment, then assigns the new one.
        val moved = later.copy(dateMillis = day + 86_400_000)
        // The date is part of the id that buildAppointmentId forms, so the old appointment is
        // deleted before the moved one is assigned.
        s.delete(later)
        s.assign(moved)
        assertEquals(setOf(moved), s.local())
        assertEquals(setOf(moved), s.teamSees())
        assertEquals(setOf(moved), s.cloudCopy())
    }

    @Test
    fun `a deleted appointment is gone locally, for the team and in the cloud copy, also when only its e-mail id exists`() = runBlocking {
        // Synced while the team was not known: the cloud keeps it under the e-mail based id.
        val s = Screen(teamKnown = false)
        val kept = s.appointment(0)
        val gone = s.appointment(1)
        s.assign(kept, gone)
        // Fetched after the sync, so this delete knows the team's uid although the sync did not.
        val teams = listTeams(s.manager.token(), s.manager.uid).getOrThrow()

        // The delete has to reach the copy kept under the e-mail based id; the team's schedule and
        // the cloud copy both lose it.
        s.delete(gone, withTeams = teams)
        assertEquals(t("importData.appointmentDeletedFromFirebase"), s.syncMessage.value)
        assertEquals(listOf(kept), s.assignments.value)
        assertEquals(setOf(kept), s.local())
        assertEquals(setOf(kept), s.teamSees())
        assertEquals(setOf(kept), s.cloudCopy())
    }

    @Test
    fun `mistakes are reported and keep the local data`() = runBlocking {
        val s = Screen()
        // Not signed in: saved locally only, nothing synced.
        val offline = s.appointment(1)
        // Without a repository nothing is synced and nothing is reported, so syncMessage stays
        // null and the team sees nothing.
        s.assign(offline, signedIn = false)
        assertEquals(setOf(offline), s.local())
        assertNull(s.syncMessage.value)
        assertTrue(s.teamSees().isEmpty())

        // Deleting one the cloud never had says so, yet it is gone locally.
        s.delete(offline)
        assertEquals("Appointment not found", s.syncMessage.value)
        assertTrue(s.local().isEmpty())
    }
}
