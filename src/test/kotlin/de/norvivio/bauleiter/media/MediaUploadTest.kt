/*
 * Traces one appointment's media from upload to deletion. The team uploads a before photo of the
 * first window and a local PDF, and the manager reads both through the batch photo lookup and
 * downloads the photo unchanged. The upload counts as new until it is marked seen. Deleting the
 * photo leaves the PDF in place.
 */
package de.norvivio.bauleiter.media

import de.norvivio.bauleiter.TestCloud
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.persistBauleiterData
import de.norvivio.bauleiter.excel.saveAppointment
import de.norvivio.bauleiter.firestore.MediaKind
import de.norvivio.bauleiter.firestore.buildAppointmentId
import de.norvivio.bauleiter.firestore.deleteUploadedAppointmentMedia
import de.norvivio.bauleiter.firestore.getWohnungPhotosBatch
import de.norvivio.bauleiter.firestore.listTeams
import de.norvivio.bauleiter.firestore.uploadAppointmentMedia
import de.norvivio.bauleiter.notifications.checkForNewTeamUploads
import de.norvivio.bauleiter.notifications.markAppointmentUploadSeen
import de.norvivio.bauleiter.ui.downloadStorageBytes
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MediaUploadTest {
    @Test
    fun `uploads land in their slots, download unchanged, are new until seen and can be deleted`() = runBlocking {
        val (manager, company) = TestCloud.manager()
        val team = TestCloud.team(company.inviteCode, "Team Süd")
        val data = TestCloud.project()
        persistBauleiterData(data)
        val window = data.positionen[0]
        val assignment = AppointmentAssignment(team.email, "Team Süd", window.wohnungId, 1_767_225_600_000, null, null, null, null, emptyList())
        saveAppointment(data.project.id, assignment)
        val appointmentId = buildAppointmentId(data.project.id, team.uid, window.wohnungId, assignment.dateMillis)

        // The bytes cycle through 0 to 250, so any reordering or truncation in the round trip
        // changes the content.
        val photoBytes = ByteArray(3000) { (it % 251).toByte() }
        // The name comes from bauPhotoFileName for this window and Before, and the same window id
        // and Before are passed as the slot, so the photo lands in fensterPhotos under that
        // window.
        val photo = uploadAppointmentMedia(
            appointmentId, team.uid, bauPhotoFileName(window.id.toString(), PhotoBeforeAfter.Before), photoBytes,
            "image/jpeg", MediaKind.Photo, MediaUploadScope.Fenster, window.id.toString(), PhotoBeforeAfter.Before, team.token(),
        ).getOrThrow()
        val pdfFile = Files.createTempFile("protokoll", ".pdf").toFile().apply { writeBytes("%PDF-1.4 test".toByteArray()); deleteOnExit() }
        // The PDF is read from a temp file on disk and stored under the name bau_protokoll.pdf.
        uploadLocalPdfFile(pdfFile.path, appointmentId, team.uid, "bau_protokoll.pdf", team.token()).getOrThrow()

        val token = manager.token()
        // getValue throws if the batch has no entry for the appointment.
        val photos = getWohnungPhotosBatch(listOf(appointmentId), token).getOrThrow().getValue(appointmentId)
        assertEquals(listOf(photo.proxyUrl), photos.fensterPhotos.getValue(window.id.toString()).urlsBefore)
        assertTrue(photos.fensterPhotos.getValue(window.id.toString()).urlsAfter.isEmpty())
        assertEquals(1, photos.urlsPdfs.size)
        // existingPdfStorageNames reports the storage name given at upload.
        assertEquals(setOf("bau_protokoll.pdf"), existingPdfStorageNames(photos))
        assertContentEquals(photoBytes, downloadStorageBytes(photo.proxyUrl, token))

        val teams = listTeams(token, manager.uid).getOrThrow()
        // forceRefresh is set on every check here; one appointment with one photo and one PDF is
        // expected.
        val fresh = checkForNewTeamUploads(listOf(data.project), teams, token, forceRefresh = true).getOrThrow().single()
        assertEquals(appointmentId, fresh.appointmentId)
        assertEquals(1 to 1, fresh.photoCount to fresh.pdfCount)
        // Marking as seen takes the photos just read, and the next check must then report nothing.
        markAppointmentUploadSeen(appointmentId, photos)
        assertTrue(checkForNewTeamUploads(listOf(data.project), teams, token, forceRefresh = true).getOrThrow().isEmpty())

        // The deletion names the photo by kind, scope, window, Before and proxy URL.
        deleteUploadedAppointmentMedia(
            appointmentId, MediaKind.Photo, token, MediaUploadScope.Fenster, window.id.toString(), PhotoBeforeAfter.Before, proxyUrl = photo.proxyUrl,
        ).getOrThrow()
        val after = getWohnungPhotosBatch(listOf(appointmentId), token).getOrThrow().getValue(appointmentId)
        // No window may report any photo left, while the PDF count stays 1.
        assertTrue(after.fensterPhotos.values.none { it.hasAny })
        assertEquals(1, after.urlsPdfs.size)
    }
}
