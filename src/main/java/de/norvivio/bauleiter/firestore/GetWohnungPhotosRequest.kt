package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

/** Asks for the media of these appointments. */
@Serializable
internal data class GetWohnungPhotosRequest(val appointmentIds: List<String>)
