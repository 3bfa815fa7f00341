package de.norvivio.bauleiter.firestore

/**
 * Project deletion mode. By default the cloud project, photos and PDFs are all deleted.
 */
data class ProjectDeleteOptions(
    val deleteCloudProject: Boolean = true,
    val deletePhotos: Boolean = true,
    val deletePdfs: Boolean = true,
) {
    /**
     * True when any flag is set; false only when all three are off.
     */
    fun hasCloudDelete(): Boolean = deleteCloudProject || deletePhotos || deletePdfs
}
