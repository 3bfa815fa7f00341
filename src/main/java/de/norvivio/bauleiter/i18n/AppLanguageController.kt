/*
 * Holds the current language as Compose state, so readers recompose on change, and saves each real
 * change through LanguagePreferences.
 */
package de.norvivio.bauleiter.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AppLanguageController(
    initial: AppLanguage
) {
    private var _language by mutableStateOf(initial)

    val language: AppLanguage get() = _language

    fun setLanguage(next: AppLanguage) {
        // Repeating the same language skips both the state write and the file write.
        if (_language == next) return
        _language = next
        LanguagePreferences.save(next)
    }
}
