/*
 * Runs the export end to end. A team uploads a photo tied to the first window and a PDF to one
 * appointment. The manager fetches the photos for the chosen Wohnung, builds the export package
 * and writes the ZIP. The ZIP must hold a README, an index workbook, the photo byte for byte, the
 * PDF and an info text. A slash in the project name must not break the index sheet name.
 */
package de.norvivio.bauleiter.export

import de.norvivio.bauleiter.TestCloud
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.firestore.MediaKind
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.buildAppointmentId
import de.norvivio.bauleiter.firestore.uploadAppointmentMedia
import de.norvivio.bauleiter.media.MediaUploadScope
import de.norvivio.bauleiter.media.PhotoBeforeAfter
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ExportZipTest {
    @Test
    fun `the export holds README, index and the uploaded files, also for a name with a slash`() = runBlocking {
        val (manager, company) = TestCloud.manager()
        val teamAccount = TestCloud.team(company.inviteCode, "Team Ost")
        val team = Team(teamAccount.uid, teamAccount.email, "Team Ost")
        val data = TestCloud.project("Hof/Garten 3, 12345 Musterstadt")
        val wohnung = data.wohnungen[0]
        // Starts at 9:15 with no end time; both uploads go to the appointment id built from
        // project, team, Wohnung and date.
        val assignment = AppointmentAssignment(team.email, team.displayName, wohnung.id, 1_767_225_600_000, 9, 15, null, null, emptyList())
        val appointmentId = buildAppointmentId(data.project.id, team.id, wohnung.id, assignment.dateMillis)
        // 500 bytes of 7 are enough to compare the zipped photo with what was uploaded.
        val photoBytes = ByteArray(500) { 7 }
        uploadAppointmentMedia(
            appointmentId, team.id, "bau_f1_after_1.jpg", photoBytes, "image/jpeg", MediaKind.Photo,
            MediaUploadScope.Fenster, data.positionen[0].id.toString(), PhotoBeforeAfter.After, teamAccount.token(),
        ).getOrThrow()
        // The PDF upload passes idToken by name and leaves scope, slot and before/after at their
        // defaults.
        uploadAppointmentMedia(appointmentId, team.id, "bau_abnahme.pdf", "%PDF-1.4".toByteArray(), "application/pdf", MediaKind.Pdf, idToken = teamAccount.token()).getOrThrow()

        val token = manager.token()
        // The manager's token reads what the team uploaded.
        val photos = fetchPhotosForWohnungen(data.project.id, setOf(wohnung.id), listOf(assignment), listOf(team), token).getOrThrow()
        val pkg = buildExportPackage(
            data.project.sheetName, data.project.id, data.wohnungen, setOf(wohnung.id), listOf(assignment), listOf(team),
            data.positionen, photos,
        )
        val zip = Files.createTempFile("export", ".zip").toFile().apply { deleteOnExit() }
        // The progress callback ignores its three arguments.
        writeProjectUploadsZip(zip, data.project.sheetName, pkg.entries, pkg.indexRows, token) { _, _, _ -> }.getOrThrow()

        ZipFile(zip).use { z ->
            val names = z.entries().toList().map { it.name }
            assertTrue("README.txt" in names && "index.xlsx" in names, names.toString())
            // single() also asserts that exactly one .jpg entry is in the archive.
            val photoEntry = names.single { it.endsWith(".jpg") }
            assertContentEquals(photoBytes, z.getInputStream(z.getEntry(photoEntry)).readBytes())
            assertTrue(names.any { it.endsWith(".pdf") } && names.any { it.endsWith("info.txt") }, names.toString())
            val sheet = XSSFWorkbook(z.getInputStream(z.getEntry("index.xlsx"))).getSheetAt(0)
            // The slash in the project name becomes a space in the index sheet name.
            assertEquals("Hof Garten 3, 12345 Musterstadt", sheet.sheetName)
            // A lastRowNum of at least 1 means there is at least one row after row 0.
            assertTrue(sheet.lastRowNum >= 1)
        }
    }
}
