/*
 * Saves the login choices as JSON in a fixed file under the user's home directory and reads them
 * back.
 */
@file:JvmName("LoginPreferences_jvmKt")

package de.norvivio.bauleiter.auth

import java.io.File
import kotlinx.serialization.json.Json

/**
 * Keys in the file that the record lacks are skipped instead of failing the decode.
 */
private val json = Json { ignoreUnknownKeys = true }
internal const val MAX_RECENT_EMAILS = 8

private fun storeFile(): File {
    val dir = File(System.getProperty("user.home"), ".bauleiter")
    // The result is ignored; if the directory is missing, the file access that follows fails.
    dir.mkdirs()
    return File(dir, "login_prefs.json")
}

/**
 * A missing file, a read error or bad JSON each give a record of default values.
 */
internal fun readFile(): LoginPrefsFile =
    runCatching {
        val f = storeFile()
        if (!f.exists()) return LoginPrefsFile()
        json.decodeFromString(LoginPrefsFile.serializer(), f.readText())
    }.getOrElse { LoginPrefsFile() }

/**
 * Any failure is swallowed, so the caller cannot tell whether the save worked.
 */
internal fun writeFile(data: LoginPrefsFile) {
    runCatching {
        val f = storeFile()
        f.writeText(json.encodeToString(LoginPrefsFile.serializer(), data))
    }
}
