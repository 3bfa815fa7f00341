package de.norvivio.bauleiter.update

/** Version baked into this build. */
internal fun getInstalledAppVersion(): String = GeneratedAppVersion.VERSION
