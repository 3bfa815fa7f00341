/*
 * Shares the JSON codec and the settings path under the user's home folder.
 */
package de.norvivio.bauleiter.i18n

import java.io.File
import kotlinx.serialization.json.Json

/**
 * Unknown keys in the file are skipped instead of failing the decode.
 */
internal val json = Json { ignoreUnknownKeys = true }

internal fun storeFile(): File {
    val file = File(System.getProperty("user.home"), ".bauleiter/app_settings.json")
    file.parentFile?.mkdirs()
    return file
}
