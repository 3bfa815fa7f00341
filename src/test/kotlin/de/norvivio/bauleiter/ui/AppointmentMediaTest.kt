/*
 * Covers the appointment detail's photo upload and the export's team choice. A 2400×1600 PNG from
 * disk goes up through uploadLocalPhotoFiles as a before photo for the whole Wohnung. It comes
 * back on refresh as a JPEG whose longer side is 1200, and afterwards no upload is reported as
 * new. The second test calls only exportableTeamsForWohnungen, without any sign-up.
 */
package de.norvivio.bauleiter.ui

import de.norvivio.bauleiter.TestCloud
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.persistBauleiterData
import de.norvivio.bauleiter.excel.saveAppointment
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.WohnungPhotos
import de.norvivio.bauleiter.firestore.listTeams
import de.norvivio.bauleiter.firestore.resolveUploadAppointmentId
import de.norvivio.bauleiter.media.MediaUploadScope
import de.norvivio.bauleiter.media.PhotoBeforeAfter
import de.norvivio.bauleiter.media.uploadLocalPhotoFiles
import de.norvivio.bauleiter.notifications.checkForNewTeamUploads
import de.norvivio.bauleiter.ui.export.exportableTeamsForWohnungen
import de.norvivio.bauleiter.ui.media.refreshPhotos
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The appointment detail's uploads and the export's team choice. */
class AppointmentMediaTest {
    @Test
    fun `photos picked from disk go up as JPEG to the Wohnung, show on refresh and count as seen`() = runBlocking {
        val (manager, company) = TestCloud.manager()
        val teamAccount = TestCloud.team(company.inviteCode, "Team Mitte")
        val data = TestCloud.project()
        persistBauleiterData(data)
        val wohnung = data.wohnungen[1]
        val assignment = AppointmentAssignment(teamAccount.email, "Team Mitte", wohnung.id, 1_767_225_600_000, null, null, null, null, emptyList())
        saveAppointment(data.project.id, assignment)
        val team = listTeams(manager.token(), manager.uid).getOrThrow().single()
        val appointmentId = resolveUploadAppointmentId(data.project.id, team, assignment, null)
        val picture = Files.createTempFile("foto", ".png").toFile().apply { deleteOnExit() }
        // 2400×1600 is larger than the 1200 the check at the end expects on the long side, so that
        // check shows the image was scaled.
        ImageIO.write(BufferedImage(2400, 1600, BufferedImage.TYPE_INT_RGB), "png", picture)

        val uploaded = uploadLocalPhotoFiles(
            listOf(picture.path), appointmentId, team.id, PhotoBeforeAfter.Before, MediaUploadScope.Wohnung, null, manager.token(),
        ).getOrThrow()
        // A Wohnung-scope before photo gets a storage name containing bau_before_.
        assertTrue(uploaded.single().proxyUrl.contains("bau_before_"))

        var shown: WohnungPhotos? = null
        // refreshPhotos hands its result to the callback; if the callback is never called, shown
        // stays null and the !! below fails.
        refreshPhotos(data.project.id, team, assignment, manager.token(), appointmentId) { shown = it }
        assertEquals(uploaded.map { it.proxyUrl }, shown!!.urlsBefore)
        val jpeg = ImageIO.read(downloadStorageBytes(shown!!.urlsBefore.single(), manager.token()).inputStream())
        // Only the longer side is checked: 2400 wide becomes 1200, and the height would be 800 if
        // the ratio is kept.
        assertEquals(1200, maxOf(jpeg.width, jpeg.height))
        assertTrue(checkForNewTeamUploads(listOf(data.project), listOf(team), manager.token(), forceRefresh = true).getOrThrow().isEmpty())
    }

    @Test
    fun `the export offers the teams of the selected Wohnungen, also those only known by e-mail`() {
        val known = Team("uid-1", "nord@example.test", "Team Nord")
        val other = Team("uid-2", "ost@example.test", "Team Ost")
        // The display name is built from the e-mail, so an unknown team can still be told apart.
        fun appointment(email: String, wohnungId: Long) = AppointmentAssignment(email, "Team $email", wohnungId, 1, null, null, null, null, emptyList())
        // Wohnung 1 has the known team under an upper-case e-mail and an unknown west e-mail; ost
        // appears only at Wohnung 2, which is not selected.
        val assignments = listOf(appointment("NORD@example.test", 1), appointment("west@example.test", 1), appointment("ost@example.test", 2))

        // The known team matches despite the case difference and comes first. The unknown e-mail
        // becomes a Team with that e-mail as both id and e-mail and the appointment's display
        // name.
        assertEquals(
            listOf(known, Team("west@example.test", "west@example.test", "Team west@example.test")),
            exportableTeamsForWohnungen(listOf(known, other), assignments, setOf(1)),
        )
    }
}
