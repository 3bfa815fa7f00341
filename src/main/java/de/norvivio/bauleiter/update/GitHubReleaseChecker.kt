/*
 * Fetches the repository's latest GitHub release, normalizes its tag and compares it with the
 * installed version to return UpdateAvailable, UpToDate or Failed. Each call creates its own HTTP
 * client and closes it in finally.
 */
package de.norvivio.bauleiter.update

import de.norvivio.bauleiter.auth.createHttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CancellationException

private const val GITHUB_REPO = "example-user/Bauleiter"
private const val RELEASES_LATEST_URL =
    "https://api.github.com/repos/$GITHUB_REPO/releases/latest"

suspend fun checkForAppUpdate(): UpdateCheckResult {
    val installedVersion = getInstalledAppVersion()
    val client = createHttpClient()
    return try {
        // GitHub's API requires a User-Agent, here the app name with installed version.
        val response: GitHubReleaseResponse = client.get(RELEASES_LATEST_URL) {
            header(HttpHeaders.Accept, "application/vnd.github+json")
            header(HttpHeaders.UserAgent, "Bauleiter/$installedVersion")
        }.body()

        // Tag "v1.5.0" becomes "1.5.0"; against "1.4.5", 5 > 4 selects UpdateAvailable.
        val latestVersion = normalizeVersionTag(response.tagName)
        when {
            // Equal or older versions fall to UpToDate; blank release notes become null.
            isNewerVersion(latestVersion, installedVersion) -> UpdateCheckResult.UpdateAvailable(
                AppUpdateInfo(
                    installedVersion = installedVersion,
                    latestVersion = latestVersion,
                    releasePageUrl = response.htmlUrl,
                    releaseNotes = response.body?.trim()?.takeIf { it.isNotEmpty() },
                )
            )
            else -> UpdateCheckResult.UpToDate(installedVersion)
        }
    } catch (e: CancellationException) {
        // Rethrown so the generic catch doesn't turn coroutine cancellation into Failed.
        throw e
    } catch (e: Exception) {
        // Any other exception, network or parsing, becomes Failed instead of propagating.
        UpdateCheckResult.Failed(e.message ?: "Update check failed")
    } finally {
        client.close()
    }
}
