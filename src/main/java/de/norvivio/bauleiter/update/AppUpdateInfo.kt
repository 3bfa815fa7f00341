/*
 * Carries the installed and newer release versions, page link and optional notes.
 */
package de.norvivio.bauleiter.update

data class AppUpdateInfo(
    val installedVersion: String,
    val latestVersion: String,
    val releasePageUrl: String,
    val releaseNotes: String?,
)
