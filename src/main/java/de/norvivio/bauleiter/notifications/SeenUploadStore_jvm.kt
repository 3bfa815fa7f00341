/*
 * Supplies the JSON codec and home-directory file that fingerprint loading and saving both use.
 */
package de.norvivio.bauleiter.notifications

import java.io.File

import kotlinx.serialization.json.Json

/**
 * Extra keys in the stored file are skipped, so decoding does not fail on them.
 */
internal val json = Json { ignoreUnknownKeys = true }

// Creates the parent directory if needed.
internal fun storeFile(): File =
    File(System.getProperty("user.home"), ".bauleiter/seen_uploads.json").also { it.parentFile?.mkdirs() }
