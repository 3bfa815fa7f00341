/*
 * An update check ends in one of three cases: update info, the installed version, or a failure
 * message.
 */
package de.norvivio.bauleiter.update

sealed class UpdateCheckResult {
    data class UpdateAvailable(val info: AppUpdateInfo) : UpdateCheckResult()
    data class UpToDate(val installedVersion: String) : UpdateCheckResult()
    data class Failed(val message: String) : UpdateCheckResult()
}
