package de.norvivio.bauleiter.update

/** Version baked into this build. */
internal fun getInstalledAppVersion(): String = GeneratedAppVersion.VERSION

@get:JvmName("installedAppVersion")
val installedAppVersion: String get() = getInstalledAppVersion()

/** "v1.4.6" and " V1.4.6 " both give "1.4.6". */
fun normalizeVersionTag(tag: String): String = tag.trim().removePrefix("v").removePrefix("V")

/**
 * Compares dot-separated numbers part by part ("1.10.0" is newer than "1.9.9"); a missing part
 * counts as 0 and a non-numeric part as 0.
 */
fun isNewerVersion(latest: String, installed: String): Boolean {
    val a = latest.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val b = installed.split('.').map { it.trim().toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    return false
}
