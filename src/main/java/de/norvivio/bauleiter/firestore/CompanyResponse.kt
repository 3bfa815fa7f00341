/*
 * Wraps a CompanyInfo under the key result, which decodes as null when absent or null.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
internal data class CompanyResponse(val result: CompanyInfo? = null)
