/*
 * Checks update detection against a release endpoint whose answer each test sets through TestStub,
 * and the store that hides dismissed versions.
 */
package de.norvivio.bauleiter.update

import de.norvivio.bauleiter.TestStub
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class UpdateCheckTest {
    /**
     * Puts the installed version back after every test, so any later check finds no update.
     */
    @AfterTest
    fun resetRelease() {
        TestStub.post("/__stub/latest-release", """{"version":"$installedAppVersion"}""")
    }

    @Test
    fun `a newer release is offered, the installed one is up to date`() = runBlocking {
        TestStub.post("/__stub/latest-release", """{"version":"$installedAppVersion"}""")
        assertIs<UpdateCheckResult.UpToDate>(checkForAppUpdate())

        TestStub.post("/__stub/latest-release", """{"version":"1.10.0"}""")
        val available = assertIs<UpdateCheckResult.UpdateAvailable>(checkForAppUpdate())
        assertEquals("1.10.0", available.info.latestVersion)
        assertEquals(installedAppVersion, available.info.installedVersion)
    }

    @Test
    fun `a dismissed version is not shown again, a later one is`() {
        // Dismissal holds for that exact version only; the next patch version is still shown.
        UpdateDismissStore.dismissVersion("2.0.0")
        assertFalse(shouldShowUpdateNotification("2.0.0"))
        assertTrue(shouldShowUpdateNotification("2.0.1"))
    }
}
