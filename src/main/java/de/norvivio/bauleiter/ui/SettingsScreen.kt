/*
 * Draws a scrollable settings screen with two cards: one switches the app language through the
 * controller, and one shows the installed version and runs an update check. The check runs in a
 * coroutine scoped to this composition. When a newer release is found it is passed to the caller
 * through onUpdateAvailable. Up-to-date or failed results become an inline status message, whose
 * color comes from an error flag. Three remembered state values drive the button's spinner, its
 * disabled state and the message text.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.AppLanguageController
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.components.BauleiterFilterChip
import de.norvivio.bauleiter.ui.components.Eyebrow
import de.norvivio.bauleiter.ui.components.GlassCard
import de.norvivio.bauleiter.ui.components.ScreenTitle
import de.norvivio.bauleiter.ui.components.SecondaryButton
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.update.AppUpdateInfo
import de.norvivio.bauleiter.update.UpdateCheckResult
import de.norvivio.bauleiter.update.checkForAppUpdate
import de.norvivio.bauleiter.update.installedAppVersion
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    languageController: AppLanguageController,
    onUpdateAvailable: (AppUpdateInfo) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Read once per composition, so the status text is translated in the language that was current
    // when the click handler below was created.
    val language = languageController.language
    // remember without keys reads installedAppVersion once and keeps it across recompositions.
    val currentVersion = remember { installedAppVersion }
    var isChecking by remember { mutableStateOf(false) }
    // null hides the status text entirely; any string shows it under the button.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    // Only chooses the text color of the status message; it has no other effect on the screen.
    var isError by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
    ) {
        ScreenTitle(
            title = tr("settingsTitle"),
            subtitle = tr("settingsSubtitle"),
        )
        Spacer(Modifier.height(18.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                Eyebrow(tr("settingsLanguage"))
                Spacer(Modifier.height(8.dp))
                Text(
                    text = tr("settingsLanguageHint"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = BauleiterColors.textSecondary,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(12.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per AppLanguage entry. A chip is selected only when it equals the
                    // controller's current language, and clicking it delegates to setLanguage.
                    AppLanguage.entries.forEach { appLanguage ->
                        BauleiterFilterChip(
                            selected = languageController.language == appLanguage,
                            onClick = { languageController.setLanguage(appLanguage) },
                            label = {
                                Text(
                                    when (appLanguage) {
                                        // This when is used as a value and has no else branch, so
                                        // it compiles only while it covers every AppLanguage
                                        // entry; a new language needs its own label key here.
                                        AppLanguage.DE -> tr("languageGerman")
                                        AppLanguage.EN -> tr("languageEnglish")
                                    },
                                    fontWeight = FontWeight.W600,
                                )
                            },
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Eyebrow(tr("settingsUpdates"))
                Text(
                    text = tr("settingsInstalledVersion", currentVersion),
                    style = MaterialTheme.typography.bodyMedium,
                    color = BauleiterColors.textSecondary,
                )
                // The label lets the guard below leave the lambda early without returning from
                // SettingsScreen.
                val onCheckForUpdates: () -> Unit = checkForUpdates@{
                    // Repeated clicks are ignored while a check is running, even before
                    // recomposition has disabled the button.
                    if (isChecking) return@checkForUpdates
                    // Clearing the previous result first means an old message never sits beside a
                    // new check.
                    statusMessage = null
                    isError = false
                    isChecking = true
                    scope.launch {
                        // The result has three cases: an available update, up to date, or failed.
                        // Each case leaves statusMessage and isError in a defined state.
                        when (val result = checkForAppUpdate()) {
                            is UpdateCheckResult.UpdateAvailable -> {
                                // No inline message for a newer release; showing it is left to the
                                // caller's onUpdateAvailable.
                                statusMessage = null
                                onUpdateAvailable(result.info)
                            }
                            is UpdateCheckResult.UpToDate -> {
                                // translate takes the language explicitly, here the value read at
                                // the top of the screen, and fills the installed version into the
                                // text.
                                statusMessage = translate(
                                    language,
                                    "updateAvailable.upToDate",
                                    result.installedVersion,
                                )
                                isError = false
                            }
                            is UpdateCheckResult.Failed -> {
                                statusMessage = translate(
                                    language,
                                    "updateAvailable.checkFailed",
                                    result.message,
                                )
                                // Switches the message to the theme's error color instead of teal.
                                isError = true
                            }
                        }
                        // Runs after whichever branch was taken, re-enabling the button and
                        // removing the spinner.
                        isChecking = false
                    }
                }
                SecondaryButton(
                    onClick = onCheckForUpdates,
                    enabled = !isChecking,
                ) {
                    // While checking, a small spinner replaces the button label.
                    if (isChecking) {
                        CircularProgressIndicator(
                            modifier = Modifier.height(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(tr("settingsCheckForUpdates"))
                    }
                }
                // Shown only for the up-to-date and failed outcomes; the other paths leave the
                // message null.
                statusMessage?.let { message ->
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isError) MaterialTheme.colorScheme.error else BauleiterColors.teal,
                    )
                }
            }
        }
    }
}
