/*
 * Checks the company lifecycle. The creator reads back the same CompanyInfo, and a user without a
 * company gets NoCompanyException. A wrong invite code fails and changes nothing, while the right
 * code joins even with spaces around it.
 */
package de.norvivio.bauleiter.firestore

import de.norvivio.bauleiter.TestCloud
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class CompanyRepositoryTest {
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
}
