package de.norvivio.bauleiter.notifications

import kotlinx.serialization.encodeToString

/**
 * Persists the seen upload fingerprints across restarts.
 * Read and write errors are ignored.
 */
object SeenUploadStore {
    /**
     * A missing, unreadable or malformed file yields an empty map.
     */
    fun loadFingerprints(): Map<String, String> {
        return try {
            val file = storeFile()
            if (!file.exists()) return emptyMap()
            json.decodeFromString<SeenUploadsFile>(file.readText()).fingerprints
        } catch (e: Throwable) { emptyMap() }
    }

    /**
     * Replaces the whole file. A failed write is silently dropped.
     */
    fun saveFingerprints(fingerprints: Map<String, String>) {
        try {
            val file = storeFile()
            file.writeText(json.encodeToString(SeenUploadsFile(fingerprints)))
        } catch (e: Throwable) { /* non-fatal */ }
    }
}
