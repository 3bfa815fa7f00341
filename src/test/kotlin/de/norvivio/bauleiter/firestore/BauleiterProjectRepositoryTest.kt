/*
 * Follows appointments from local storage to the cloud and back. A project with two appointments
 * for one team is synced, and the team reads both from its own schedule. One appointment is then
 * deleted in the cloud, and the manager's merged schedule shows only the other, with its Wohnung.
 * Local appointments added afterwards count only for the team whose e-mail they carry.
 */
package de.norvivio.bauleiter.firestore

import de.norvivio.bauleiter.TestCloud
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.persistBauleiterData
import de.norvivio.bauleiter.excel.saveAppointment
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BauleiterProjectRepositoryTest {
    @Test
    fun `appointments synced for a team show in its schedule until deleted`() = runBlocking {
        val (manager, company) = TestCloud.manager()
        val team = TestCloud.team(company.inviteCode, "Team Nord")
        val token = manager.token()
        val teams = listTeams(token, manager.uid).getOrThrow()
        val cloudTeam = teams.single()
        // single() asserts that the joined team is the company's only team, with the display name
        // sent at join.
        assertEquals(Team(team.uid, team.email, "Team Nord"), cloudTeam)

        val data = TestCloud.project()
        persistBauleiterData(data)
        val first = AppointmentAssignment(team.email, "Team Nord", data.wohnungen[0].id, 1_767_225_600_000, 8, 0, 12, 30, emptyList())
        // The second appointment has no times at all, which covers the all-null case.
        val second = first.copy(wohnungId = data.wohnungen[1].id, startHour = null, startMinute = null, endHour = null, endMinute = null)
        syncProjectDataToFirebase(data.project, data.wohnungen, data.positionen, listOf(first, second), token) { email ->
            teams.find { it.email.equals(email, ignoreCase = true) }?.id
        }.getOrThrow()

        // The team sees both in its own schedule.
        val own = fetchTeamScheduleFromCloud(cloudTeam, team.token()).getOrThrow().single()
        assertEquals(setOf(first, second), own.appointments.map { it.assignment }.toSet())

        // Deleting needs the appointment id, built here from project, team uid, Wohnung and date.
        deleteAppointmentFromFirebase(buildAppointmentId(data.project.id, team.uid, second.wohnungId, second.dateMillis), token).getOrThrow()
        // The manager's merged view: one appointment in the cloud; the local list is empty.
        val schedule = loadTeamSchedule(cloudTeam, listOf(data.project), token).single()
        assertEquals(listOf(first), schedule.appointments.map { it.assignment })
        assertEquals(data.wohnungen[0], schedule.appointments.single().wohnung)

        // A local appointment of the same team and one of another team.
        saveAppointment(data.project.id, second)
        saveAppointment(data.project.id, second.copy(teamEmail = "other@example.test"))
        // The cloud's first plus the local second make 2; the copy saved under the other team's
        // e-mail is not counted.
        assertEquals(2, countTeamAppointments(cloudTeam, listOf(data.project), token))
        // An unknown id yields a failed Result rather than an exception.
        assertTrue(deleteAppointmentFromFirebase("no-such-appointment", token).isFailure)
    }
}
