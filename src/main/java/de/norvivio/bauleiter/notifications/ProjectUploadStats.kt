package de.norvivio.bauleiter.notifications

/**
 * Plain pair of window counts, each stored exactly as passed in.
 */
data class ProjectUploadStats(
    val totalWindows: Int,
    val windowsWithContent: Int,
)
