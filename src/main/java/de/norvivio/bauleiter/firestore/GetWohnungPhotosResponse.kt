package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/** Media per appointment id; appointments without media are left out. */
@Serializable
internal data class GetWohnungPhotosResponse(val photos: Map<String, AppointmentMediaUrls> = emptyMap())

/** The wire form of [WohnungPhotos]: photos per window in [fenster], keyed by position id. */
@Serializable
internal data class AppointmentMediaUrls(
    val urlsBefore: List<String> = emptyList(),
    val urlsAfter: List<String> = emptyList(),
    val urlsPdfs: List<String> = emptyList(),
    val fenster: Map<String, FensterPhotos> = emptyMap(),
)
