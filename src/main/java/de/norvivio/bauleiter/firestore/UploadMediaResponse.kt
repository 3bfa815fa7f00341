/*
 * Shape of an upload reply; fields absent from input decode as empty or false.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
internal data class UploadMediaResponse(
    val storagePath: String = "",
    val proxyUrl: String = "",
    val duplicate: Boolean = false
)
