/*
 * Holds the serialized update preferences, where a missing dismissedVersion key decodes as null.
 */
package de.norvivio.bauleiter.update

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdatePrefsFile(
    val dismissedVersion: String? = null,
)
