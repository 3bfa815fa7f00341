/*
 * Supplies the JSON parser and home-directory path for stored update preferences.
 */
package de.norvivio.bauleiter.update

import java.io.File

import kotlinx.serialization.json.Json

internal val json: Json = Json { ignoreUnknownKeys = true }

/**
 * Creates the .bauleiter folder on every call if it is absent.
 */
internal fun storeFile(): File =
    File(System.getProperty("user.home"), ".bauleiter/update_prefs.json")
        .also { it.parentFile?.mkdirs() }
