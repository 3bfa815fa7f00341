package de.norvivio.bauleiter.firestore

import de.norvivio.bauleiter.TestCloud
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class CompanyAndSharesTest {
    @Test
    fun `create a company, read it and join it with the invite code`() = runBlocking {
        val (manager, company) = TestCloud.manager()
        assertEquals("Fenster GmbH", company.name)
        assertEquals(company, getCompanyInfo(manager.token()).getOrThrow())

        val second = TestCloud.signUp("second")
        assertIs<NoCompanyException>(getCompanyInfo(second.token()).exceptionOrNull())
        assertTrue(joinCompany(second.token(), "ZZZZ-ZZZZ", second.email).isFailure)
        assertIs<NoCompanyException>(getCompanyInfo(second.token()).exceptionOrNull())

        joinCompany(second.token(), " ${company.inviteCode} ", second.email).getOrThrow()
        assertEquals(company.companyId, getCompanyInfo(second.token()).getOrThrow().companyId)
    }

    @Test
    fun `a share link is created, listed, revoked and deleted`() = runBlocking {
        val (manager, _) = TestCloud.manager()
        val data = TestCloud.project()
        val token = manager.token()
        saveBauleiterProjectToCloud(data.project, data.wohnungen, data.positionen, emptyList(), token).getOrThrow()

        val created = createProjectShare(token, listOf(data.project.id), recipientLabel = " Hausverwaltung ").getOrThrow()
        assertTrue(created.portalUrl.endsWith(created.token))
        val listed = listProjectShares(token).getOrThrow().single()
        assertEquals(created.shareId, listed.shareId)
        assertEquals("Hausverwaltung", listed.recipientLabel)
        assertEquals(listOf(data.project.id.toString()), listed.projectIds)

        revokeProjectShare(token, created.shareId).getOrThrow()
        assertTrue(listProjectShares(token).getOrThrow().single().revoked)
        deleteProjectShare(token, created.shareId).getOrThrow()
        assertTrue(listProjectShares(token).getOrThrow().isEmpty())
    }
}
