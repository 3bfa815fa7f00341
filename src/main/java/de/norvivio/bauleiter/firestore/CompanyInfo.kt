/*
 * Serializable company record; each field defaults to an empty string, so missing keys still
 * decode.
 */
package de.norvivio.bauleiter.firestore

import kotlinx.serialization.Serializable

@Serializable
data class CompanyInfo(
    val companyId: String = "",
    val name: String = "",
    val inviteCode: String = "",
    val role: String = "",
)
