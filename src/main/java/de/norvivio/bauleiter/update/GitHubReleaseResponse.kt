package de.norvivio.bauleiter.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The fields of GitHub's latest-release reply that the check reads. */
@Serializable
data class GitHubReleaseResponse(
    @SerialName("tag_name") val tagName: String,
    @SerialName("html_url") val htmlUrl: String,
    val body: String? = null,
)
