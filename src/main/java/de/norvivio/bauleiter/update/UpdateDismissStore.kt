package de.norvivio.bauleiter.update

object UpdateDismissStore {
    /** Remembers the version the user does not want to hear about again; write errors are swallowed. */
    fun dismissVersion(version: String) {
        runCatching {
            storeFile().writeText(
                json.encodeToString(UpdatePrefsFile.serializer(), UpdatePrefsFile(dismissedVersion = version)),
            )
        }
    }
}

/** False only for the dismissed version; no file or a read error gives true. */
fun shouldShowUpdateNotification(version: String): Boolean {
    val prefs = runCatching {
        val f = storeFile()
        if (f.exists()) json.decodeFromString(UpdatePrefsFile.serializer(), f.readText()) else UpdatePrefsFile()
    }.getOrElse { UpdatePrefsFile() }
    return prefs.dismissedVersion != version
}
