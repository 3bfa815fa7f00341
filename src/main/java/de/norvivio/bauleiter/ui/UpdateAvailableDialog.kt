package de.norvivio.bauleiter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.components.GhostButton
import de.norvivio.bauleiter.ui.components.PrimaryButton
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.update.AppUpdateInfo

/**
 * Modal shown when a newer version of the app is available. Tells the user
 * which version they have installed and which one is offered, and shows the
 * release notes if there are any. Three actions: open the download page,
 * "Later" (also used when the dialog is dismissed) and "Skip this version".
 */
@Composable
fun UpdateAvailableDialog(
    info: AppUpdateInfo,
    onOpenDownloadPage: () -> Unit,
    onLater: () -> Unit,
    onSkipVersion: () -> Unit,
) {
    // Back press or an outside tap calls onLater, so a dismissal never skips the version. The
    // dialog keeps no visibility state, so each callback's caller has to stop showing it.
    AlertDialog(
        onDismissRequest = onLater,
        title = { Text(tr("updateAvailable.title")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    tr("updateAvailable.message", info.installedVersion, info.latestVersion),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Copied into a local so the null check smart-casts it to a non-null String.
                val notes = info.releaseNotes
                if (notes != null) {
                    // Long notes scroll inside a box capped at 180dp, so the dialog stays short
                    // enough for its buttons to remain reachable.
                    Text(
                        notes,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 180.dp)
                            .verticalScroll(rememberScrollState()),
                        color = BauleiterColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // "Skip this version" sits inside the dialog body as a plain TextButton,
                // separate from the confirm/dismiss button pair.
                TextButton(onClick = onSkipVersion) {
                    // The label names latestVersion, so the user sees which version gets skipped.
                    Text(tr("updateAvailable.skipVersion", info.latestVersion))
                }
            }
        },
        confirmButton = {
            PrimaryButton(onClick = onOpenDownloadPage) {
                Text(tr("updateAvailable.openDownloadPage"))
            }
        },
        dismissButton = {
            GhostButton(onClick = onLater) {
                Text(tr("updateAvailable.later"))
            }
        },
    )
}
