package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/** Request-Body zum Löschen eines Projekts. */
@Serializable
internal data class DeleteProjectRequest(
    val projectId: String,
    val deleteCloudProject: Boolean = true,
    val deletePhotos: Boolean = true,
    val deletePdfs: Boolean = true,
)
