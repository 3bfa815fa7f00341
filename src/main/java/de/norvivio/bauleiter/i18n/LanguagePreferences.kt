/*
 * Reads and writes the language in the storeFile JSON, and swallows every read, parse or write
 * failure.
 */
package de.norvivio.bauleiter.i18n

import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString

object LanguagePreferences {
    fun load(): AppLanguage {
        val settings = runCatching {
            val file = storeFile()
            if (!file.exists()) {
                AppSettingsFile()
            } else {
                json.decodeFromString<AppSettingsFile>(file.readText())
            }
        }.getOrDefault(AppSettingsFile())

        return AppLanguage.fromCode(settings.language)
    }

    fun save(language: AppLanguage) {
        // A failed write is dropped silently, so the file can lag the in-memory choice.
        runCatching {
            val file = storeFile()
            file.writeText(
                json.encodeToString(
                    AppSettingsFile(language = language.code)
                )
            )
        }
    }
}
