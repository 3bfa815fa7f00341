/*
 * Covers the Abnahme wizard from two ends: turning per-group checklist selections into the content
 * that AbnahmePdfBuilder lays out, and uploading a finished PDF to an appointment so that it is
 * listed among that appointment's PDFs. The fields pick the test project's first Wohnung and its
 * positions, and the first test relies on that Wohnung having at least two.
 */
package de.norvivio.bauleiter.ui.abnahme

import androidx.compose.runtime.mutableStateOf
import de.norvivio.bauleiter.TestCloud
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.buildAppointmentId
import de.norvivio.bauleiter.firestore.getWohnungPhotosBatch
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.pdf.AbnahmePdfBuilder
import de.norvivio.bauleiter.pdf.AbnahmePdfInput
import de.norvivio.bauleiter.pdf.AbnahmeVariant
import de.norvivio.bauleiter.pdf.ProtocolItemDetails
import de.norvivio.bauleiter.pdf.ProtocolSelection
import de.norvivio.bauleiter.media.storageFileNameFromProxyUrl
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AbnahmeWizardTest {
    private val data = TestCloud.project()
    private val wohnung = data.wohnungen[0]
    /**
     * Only the positions of that Wohnung, in the project's order.
     */
    private val positionen = data.positionen.filter { it.wohnungId == wohnung.id }

    @Test
    fun `the checklist chosen per group becomes each window's checked lines`() {
        val kitchen = ProtocolSelection(
            setOf("funktion_einwandfrei", "moebel_geraumt"),
            mapOf("moebel_geraumt" to ProtocolItemDetails("Schrank", hours = 1, minutes = 30)),
        )
        val bath = ProtocolSelection(setOf("restarbeiten"), mapOf("restarbeiten" to ProtocolItemDetails("Silikonfuge")))
        // Nested withGroupSelection calls build one map, giving the first position the kitchen
        // checklist and the second the bath one.
        val selections = withGroupSelection(withGroupSelection(emptyMap(), listOf(positionen[0].id), kitchen), listOf(positionen[1].id), bath)
        val assignment = AppointmentAssignment("t@example.test", "Team", wohnung.id, 1_767_225_600_000, null, null, null, null, emptyList())
        val pdf = AbnahmePdfBuilder.build(
            AbnahmePdfInput(data.project.sheetName, wohnung, assignment, positionen, AbnahmeVariant.Fenstermontage, "Paul", false, "", selections, null),
        )

        // Each key turns into its label and its details follow after a colon, with hours and
        // minutes written as 1h 30min.
        assertEquals(listOf("Funktion einwandfrei", "Möbel geräumt: Schrank – 1h 30min"), pdf.fensterPages[0].checkedOptions)
        assertEquals(listOf("Restarbeiten: Silikonfuge"), pdf.fensterPages[1].checkedOptions)
        // The Möbel geräumt item feeds zusatzarbeiten for the first window's room and Restarbeiten
        // feeds restarbeiten for the second's, so each list holds one room.
        assertEquals(listOf("Küche"), pdf.zusatzarbeiten.map { it.raum })
        assertEquals(listOf("Bad"), pdf.restarbeiten.map { it.raum })
    }

    @Test
    fun `the written protocol is uploaded to the appointment and listed with its PDFs`() = runBlocking {
        val (manager, company) = TestCloud.manager()
        val teamAccount = TestCloud.team(company.inviteCode, "Team Süd")
        val team = Team(teamAccount.uid, teamAccount.email, "Team Süd")
        val appointmentId = buildAppointmentId(data.project.id, team.id, wohnung.id, 1_767_225_600_000)
        // A small file that starts with a PDF header and is deleted when the JVM exits.
        val pdf = Files.createTempFile("abnahme", ".pdf").toFile().apply { writeBytes("%PDF-1.4 protokoll".toByteArray()); deleteOnExit() }
        val error = mutableStateOf<String?>(null)
        val message = mutableStateOf<String?>(null)
        val uploading = mutableStateOf(false)

        // Uploaded with the manager's token to the appointment built from the team's uid.
        uploadAbnahmePdf(pdf.path, appointmentId, team, AbnahmeVariant.Trockenbau, wohnung, manager.token(), uploading, error, message, AppLanguage.EN)
        assertNull(error.value)
        assertEquals("PDF uploaded to Firebase", message.value)

        val listed = getWohnungPhotosBatch(listOf(appointmentId), manager.token()).getOrThrow().getValue(appointmentId).urlsPdfs
        // The stored file name, taken from the proxy URL, begins with the Trockenbau variant and
        // the Wohnung id.
        assertTrue(storageFileNameFromProxyUrl(listed.single())!!.startsWith("bau_abnahme_trockenbau_${wohnung.id}_"))
    }
}
