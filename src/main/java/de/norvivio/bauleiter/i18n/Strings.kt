/*
 * Looks up UI text by key in a per-language map and fills its placeholders from the arguments.
 * Composables read the language from LocalAppLanguage, which ProvideAppLanguage sets from the
 * controller's current language. Other code passes an AppLanguage to the extension function
 * instead. The controller is built once per composition from LanguagePreferences.load().
 */
package de.norvivio.bauleiter.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Composables with no ProvideAppLanguage above them get English.
 */
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.EN }

fun translations(language: AppLanguage): Map<String, String> = when (language) {
    AppLanguage.EN -> stringsEn
    AppLanguage.DE -> stringsDe
}

/** Replaces %s, %d and %d%% in [template] with [args] in order; returns [template] unchanged when there are no args. */
fun formatTemplate(template: String, vararg args: Any): String {
    if (args.isEmpty()) return template
    var index = 0
    // "%d%%" comes first in the alternation so it matches as a whole, not as "%d" plus a stray
    // "%%". For example, "Done %d%%" with 40 gives "Done 40%". Placeholders beyond the last
    // argument stay literal.
    return Regex("%d%%|%[sd]").replace(template) { match ->
        if (index >= args.size) return@replace match.value
        val value = args[index++].toString()
        if (match.value == "%d%%") "$value%" else value
    }
}

fun translate(language: AppLanguage, key: String, vararg args: Any): String {
    // A key missing from the chosen language falls back to English, then to the raw key.
    val template = translations(language)[key] ?: stringsEn[key] ?: key
    return formatTemplate(template, *args)
}

/** [translate] for code outside composition (coroutines, callbacks) that holds an [AppLanguage]. */
fun AppLanguage.tr(key: String, vararg args: Any): String = translate(this, key, *args)

@Composable
fun tr(key: String, vararg args: Any): String {
    val language = LocalAppLanguage.current
    return translate(language, key, *args)
}

@Composable
fun rememberAppLanguageController(): AppLanguageController =
    remember { AppLanguageController(LanguagePreferences.load()) }

@Composable
fun ProvideAppLanguage(
    controller: AppLanguageController,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalAppLanguage provides controller.language) {
        content()
    }
}
