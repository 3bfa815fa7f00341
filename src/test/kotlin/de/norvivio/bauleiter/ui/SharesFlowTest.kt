/*
 * Walks one share link through its life: created with submitProjectShare as the share dialog
 * would, listed by refreshShares, revoked, then deleted, checking after each step the shares state
 * the screens read. The second test checks shareStatus alone, with the clock passed in.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.mutableStateOf
import de.norvivio.bauleiter.TestCloud
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.persistBauleiterData
import de.norvivio.bauleiter.firestore.ProjectShareCreated
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.firestore.saveBauleiterProjectToCloud
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.translate
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The share dialog and the Manage shares screen, through the helpers their buttons call. */
class SharesFlowTest {
    @Test
    fun `a share link is created from the dialog, listed, revoked and deleted`() = runBlocking {
        val (manager, _) = TestCloud.manager()
        val data = TestCloud.project()
        persistBauleiterData(data)
        saveBauleiterProjectToCloud(data.project, data.wohnungen, data.positionen, emptyList(), manager.token()).getOrThrow()

        val error = mutableStateOf<String?>(null)
        // Whitespace only, so the first submit fails with the missing-recipient error and creates
        // nothing.
        val recipient = mutableStateOf("  ")
        val selected = mutableStateOf(setOf(data.project.id))
        val created = mutableStateOf<ProjectShareCreated?>(null)
        // Only error, recipient and created change between calls; the other holders keep fixed
        // values, among them the label Q2 that the listing checks later.
        suspend fun submit() = submitProjectShare(
            manager.repository, AppLanguage.EN, error, recipient, selected, mutableStateOf(false),
            mutableStateOf(ShareExpiryOption.Days7), mutableStateOf(""), mutableStateOf("Q2"), mutableStateOf(true), mutableStateOf(false), created,
        )
        submit()
        assertEquals(translate(AppLanguage.EN, "share.errorRecipientNameRequired"), error.value)
        assertNull(created.value)

        recipient.value = "Hausverwaltung"
        submit()
        assertNull(error.value)
        val link = assertNotNull(created.value)

        val isLoading = mutableStateOf(true)
        val loadError = mutableStateOf<String?>(null)
        val projects = mutableStateOf<List<Project>>(emptyList())
        val cloudIds = mutableStateOf<Set<Long>>(emptySet())
        val shares = mutableStateOf<List<ProjectShareSummary>>(emptyList())
        // refreshShares fills cloudIds as well as the share list, so the shared project is
        // reported as cloud-synced.
        refreshShares(manager.repository, AppLanguage.EN, isLoading, loadError, projects, cloudIds, shares)
        val share = shares.value.single()
        assertEquals(link.shareId, share.shareId)
        assertEquals("Q2", share.label)
        assertEquals(ShareLinkStatus.Active, shareStatus(share))
        assertTrue(data.project.id in cloudIds.value)

        val toRevoke = mutableStateOf<ProjectShareSummary?>(share)
        // Revoking keeps the share in the list with Revoked status and clears the holder that
        // pointed at it.
        manageSharesRevoke(manager.repository, AppLanguage.EN, share, mutableStateOf(null), mutableStateOf(false), shares, toRevoke)
        assertNull(toRevoke.value)
        assertEquals(ShareLinkStatus.Revoked, shareStatus(shares.value.single()))

        manageSharesDelete(manager.repository, AppLanguage.EN, share, mutableStateOf(null), mutableStateOf(false), shares, mutableStateOf(share))
        assertTrue(shares.value.isEmpty())
        // A fresh refresh after the delete shows the share is gone from the cloud too, not only
        // from the local state.
        refreshShares(manager.repository, AppLanguage.EN, isLoading, loadError, projects, cloudIds, shares)
        assertTrue(shares.value.isEmpty())
    }

    @Test
    fun `a link past its expiry counts as expired, revocation wins`() {
        val share = ProjectShareSummary(shareId = "s", expiresAt = 1_000)
        // With now equal to expiresAt the link is still Active; it becomes Expired only once now
        // is past it, and revoked overrides both.
        assertEquals(ShareLinkStatus.Active, shareStatus(share, now = 1_000))
        assertEquals(ShareLinkStatus.Expired, shareStatus(share, now = 1_001))
        assertEquals(ShareLinkStatus.Revoked, shareStatus(share.copy(revoked = true), now = 1_001))
    }
}
