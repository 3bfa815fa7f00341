package de.norvivio.bauleiter.notifications

import kotlinx.serialization.Serializable

/** The seen-uploads file: a fingerprint per upload key. A missing key decodes as empty. */
@Serializable
internal data class SeenUploadsFile(val fingerprints: Map<String, String> = emptyMap())
