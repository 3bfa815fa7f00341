/*
 * Checks that a new upload is attributed to the right team and appointment. Two teams join, and
 * one appointment is saved for the first team with its e-mail in upper case. That team then
 * uploads a PDF. The per-team count, the grouping by lowercase e-mail and the appointment key from
 * the schedule entry must all point to that appointment. The other team and the other Wohnung get
 * nothing.
 */
package de.norvivio.bauleiter.notifications

import de.norvivio.bauleiter.TestCloud
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.persistBauleiterData
import de.norvivio.bauleiter.excel.saveAppointment
import de.norvivio.bauleiter.firestore.MediaKind
import de.norvivio.bauleiter.firestore.buildAppointmentId
import de.norvivio.bauleiter.firestore.countTeamAppointments
import de.norvivio.bauleiter.firestore.listTeams
import de.norvivio.bauleiter.firestore.loadTeamSchedule
import de.norvivio.bauleiter.firestore.uploadAppointmentMedia
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TeamUploadsTest {
    @Test
    fun `a team's new upload counts for that team only and sits on its appointment in the schedule`() = runBlocking {
        val (manager, company) = TestCloud.manager()
        val nord = TestCloud.team(company.inviteCode, "Team Nord")
        TestCloud.team(company.inviteCode, "Team Ost")
        val data = TestCloud.project()
        persistBauleiterData(data)
        // Stored with the e-mail in other case, as typed in Import.
        val assignment = AppointmentAssignment(nord.email.uppercase(), "Team Nord", data.wohnungen[0].id, 1_767_225_600_000, 8, 0, null, null, emptyList())
        saveAppointment(data.project.id, assignment)
        val appointmentId = buildAppointmentId(data.project.id, nord.uid, assignment.wohnungId, assignment.dateMillis)
        uploadAppointmentMedia(appointmentId, nord.uid, "bau_abnahme.pdf", "%PDF-1.4".toByteArray(), "application/pdf", MediaKind.Pdf, idToken = nord.token()).getOrThrow()

        val token = manager.token()
        val teams = listTeams(token, manager.uid).getOrThrow()
        val uploads = checkForNewTeamUploads(listOf(data.project), teams, token, forceRefresh = true).getOrThrow()
        // The groups are looked up below with lowercase e-mails, although the assignment stored
        // the e-mail in upper case.
        val byTeam = uploads.groupByTeamEmail()
        // partition splits the teams by uid, and single() on each side asserts that each side
        // holds exactly one team.
        val (teamNord, teamOst) = teams.partition { it.id == nord.uid }.let { it.first.single() to it.second.single() }
        assertEquals(1 to 1, countTeamAppointments(teamNord, listOf(data.project), token) to byTeam[teamNord.email.lowercase()]?.size)
        // Team Ost has no appointment, so its count is 0 and it has no group at all, which gives
        // null.
        assertEquals(0 to null, countTeamAppointments(teamOst, listOf(data.project), token) to byTeam[teamOst.email.lowercase()]?.size)

        val entry = loadTeamSchedule(teamNord, listOf(data.project), token).single().appointments.single()
        // The key is built from the schedule entry's project, Wohnung and date plus the team
        // e-mail, and must find the upload with 0 photos and 1 PDF.
        val upload = uploads.groupByAppointmentKey()[appointmentUploadKey(entry.projectId, entry.assignment.wohnungId, entry.assignment.dateMillis, teamNord.email)]
        assertEquals(0 to 1, upload?.photoCount to upload?.pdfCount)
        // Same team and date but the second Wohnung gives a key with no upload.
        assertNull(uploads.groupByAppointmentKey()[appointmentUploadKey(entry.projectId, data.wohnungen[1].id, entry.assignment.dateMillis, teamNord.email)])
    }
}
