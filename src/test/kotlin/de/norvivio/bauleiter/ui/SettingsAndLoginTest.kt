/*
 * Checks the login screen's remembered e-mail and the settings screen's language switch through
 * their public calls, including that both choices are stored for the next start.
 */
package de.norvivio.bauleiter.ui

import de.norvivio.bauleiter.auth.LoginPreferences
import de.norvivio.bauleiter.auth.suggestedEmail
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.AppLanguageController
import de.norvivio.bauleiter.i18n.LanguagePreferences
import kotlin.test.Test
import kotlin.test.assertEquals

/** Remembered sign-in e-mail and the language switch, as the login and settings screens use them. */
class SettingsAndLoginTest {
    @Test
    fun `remember me keeps the e-mail, without it the latest login is suggested`() {
        LoginPreferences.recordSuccessfulLogin(" anna@example.test ", rememberMe = true)
        LoginPreferences.recordSuccessfulLogin("bob@example.test", rememberMe = false)
        // The latest login is suggested even with rememberMe false, ahead of the earlier
        // remembered address.
        assertEquals("bob@example.test", LoginPreferences.load().suggestedEmail())
        LoginPreferences.recordSuccessfulLogin("ANNA@example.test", rememberMe = true)
        val prefs = LoginPreferences.load()
        assertEquals("ANNA@example.test", prefs.suggestedEmail())
        // The padded lower-case entry is not kept as a separate item: the list starts with the
        // spelling from the latest login, then the other address.
        assertEquals(listOf("ANNA@example.test", "bob@example.test"), prefs.recentEmails.take(2))
    }

    @Test
    fun `the chosen language is used and kept for the next start`() {
        val controller = AppLanguageController(AppLanguage.EN)
        controller.setLanguage(AppLanguage.DE)
        assertEquals(AppLanguage.DE, controller.language)
        // setLanguage also stores the choice, so LanguagePreferences.load returns it straight
        // away.
        assertEquals(AppLanguage.DE, LanguagePreferences.load())
        controller.setLanguage(AppLanguage.EN)
        assertEquals(AppLanguage.EN, LanguagePreferences.load())
    }
}
