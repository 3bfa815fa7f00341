/*
 * Lists the supported app languages and maps a stored code back to one, ignoring case.
 */
package de.norvivio.bauleiter.i18n

enum class AppLanguage(
    val code: String,
    val displayName: String
) {
    EN("en", "English"),
    DE("de", "Deutsch");

    companion object {
        fun fromCode(code: String?): AppLanguage {
            // Null or unmatched codes fall back to EN; "De" matches DE.
            return entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: default()
        }

        fun default(): AppLanguage = EN
    }
}
