/*
 * Serializable data class holding one media upload request; the last three fields may be omitted
 * and default to null.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
internal data class UploadMediaRequest(
    val appointmentId: String,
    val kind: String,
    val teamUid: String,
    val storageFileName: String,
    val contentBase64: String,
    val contentType: String,
    val scope: String? = null,
    val positionId: String? = null,
    val beforeAfter: String? = null,
)
