/*
 * JSON shape of the settings file; a missing key decodes as "en".
 */
package de.norvivio.bauleiter.i18n

import kotlinx.serialization.Serializable

@Serializable
data class AppSettingsFile(
    val language: String = "en"
)
