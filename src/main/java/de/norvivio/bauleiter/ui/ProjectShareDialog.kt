/*
 * A dialog that lets the user pick cloud-synced projects and enter a recipient name, an optional
 * email address, a note, an expiry and attachment options, then request a client link and show the
 * result. ProjectShareDialog keeps every input in remembered MutableState holders and passes those
 * holders to submitProjectShare from a coroutine. The dialog then renders from what the holders
 * contain (isCreating, error, created). Once created is non-null, the form is swapped for a result
 * view with copy, email and open actions. shareExpiryLabel turns an expiry option into display
 * text, and encodeMail percent-encodes the subject and body of the mailto link.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.firestore.ProjectShareCreated
import de.norvivio.bauleiter.i18n.LocalAppLanguage
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.ui.components.BauleiterFilterChip
import de.norvivio.bauleiter.ui.components.BauleiterTextField
import de.norvivio.bauleiter.ui.components.Eyebrow
import de.norvivio.bauleiter.ui.components.MonoToken
import de.norvivio.bauleiter.ui.components.PrimaryButton
import de.norvivio.bauleiter.ui.components.SecondaryButton
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.util.openUrl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Maps each ShareExpiryOption to its translation key. It feeds both the expiry chips and the
 * expiry notice in the result view, where the label is lowercased.
 */
@Composable
private fun shareExpiryLabel(option: ShareExpiryOption): String = when (option) {
    ShareExpiryOption.Never -> tr("share.expiryNever")
    ShareExpiryOption.Days7 -> tr("share.expiry7Days")
    ShareExpiryOption.Days30 -> tr("share.expiry30Days")
    ShareExpiryOption.Days90 -> tr("share.expiry90Days")
}

/**
 * Erstellt einen kontrollierten Kundenlink für ein oder mehrere Projekte.
 */
@Composable
fun ProjectShareDialog(
    projects: List<Project>,
    cloudSyncedProjectIds: Set<Long>,
    authRepository: AuthRepository?,
    onDismiss: () -> Unit,
    onCreated: () -> Unit = {},
) {
    // The scope is tied to this dialog's composition, so a create request still running is
    // cancelled if the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // The language is captured during composition because the email click handler builds its text
    // with translate(language, ...) outside composition.
    val language = LocalAppLanguage.current
    // Nur Projekte, die im Cloud Sync gespeichert sind, können freigegeben werden.
    val shareableProjects = remember(projects, cloudSyncedProjectIds) {
        // For example, if the projects have ids 1, 2 and 3 and only 2 is cloud synced, just
        // project 2 is listed and selectable.
        projects.filter { cloudSyncedProjectIds.contains(it.id) }
    }
    // Keyed on the filtered list, so the selection starts empty again whenever that list changes
    // in content.
    val selectedIdsState = remember(shareableProjects) { mutableStateOf(emptySet<Long>()) }
    var selectedIds by selectedIdsState
    // Holders, because submitProjectShare reads and writes them.
    val recipientLabelState = remember { mutableStateOf("") }
    var recipientLabel by recipientLabelState
    val recipientEmailState = remember { mutableStateOf("") }
    var recipientEmail by recipientEmailState
    val shareLabelState = remember { mutableStateOf("") }
    var shareLabel by shareLabelState
    // Defaults are a 30-day expiry with photos and PDFs included.
    val expiryOptionState = remember { mutableStateOf(ShareExpiryOption.Days30) }
    var expiryOption by expiryOptionState
    val includePhotosState = remember { mutableStateOf(true) }
    var includePhotos by includePhotosState
    val includePdfsState = remember { mutableStateOf(true) }
    var includePdfs by includePdfsState
    val isCreatingState = remember { mutableStateOf(false) }
    val isCreating by isCreatingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val createdState = remember { mutableStateOf<ProjectShareCreated?>(null) }
    val created by createdState
    // Only the copy button and the timer below use this flag, so a plain delegated var is enough.
    var copied by remember { mutableStateOf(false) }

    // Restarts whenever copied changes. Setting it to true shows the copied label for 2000 ms,
    // then reverts it. A second click while it is still true does not change the key, so the timer
    // is not restarted.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2000)
            copied = false
        }
    }

    // Back presses and outside taps are ignored while a request is running, so the dialog cannot
    // close mid-request.
    AlertDialog(
        onDismissRequest = { if (!isCreating) onDismiss() },
        title = {
            Text(
                if (created != null) tr("share.linkCreatedTitle")
                else tr("share.withClientTitle"),
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // There are three views: the created link, a notice when nothing is shareable, and
                // the input form.
                if (created != null) {
                    Text(
                        tr("share.linkInstructions", recipientLabel.trim()),
                        color = BauleiterColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // No expiry notice is shown for Never. For Days7, the lowercased expiry label
                    // is inserted into the notice text.
                    if (expiryOption != ShareExpiryOption.Never) {
                        Text(
                            tr("share.linkExpiresIn", shareExpiryLabel(expiryOption).lowercase()),
                            color = BauleiterColors.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The !! follows the null check above, because a delegated property like
                    // created cannot be smart cast.
                    MonoToken(created!!.portalUrl)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Copying also sets copied, which switches the button label and starts the
                        // reset timer.
                        SecondaryButton(
                            onClick = {
                                clipboard.setText(AnnotatedString(created!!.portalUrl))
                                copied = true
                            },
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp),
                        ) {
                            Text(
                                if (copied) tr("common.copied") else tr("share.copyLink"),
                                color = BauleiterColors.teal,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // The email action appears only when an address was entered. The address
                        // is trimmed but not encoded, while the subject and body go through
                        // encodeMail.
                        if (recipientEmail.isNotBlank()) {
                            TextButton(
                                onClick = {
                                    val subject = translate(language, "share.emailSubjectProjectLink")
                                    val body = translate(language, "share.emailBodyProjectLink", created!!.portalUrl)
                                    openUrl(
                                        "mailto:${recipientEmail.trim()}" +
                                            "?subject=${encodeMail(subject)}" +
                                            "&body=${encodeMail(body)}",
                                    )
                                },
                            ) {
                                Text(tr("common.email"))
                            }
                        }
                        // Opens the portal URL directly with openUrl.
                        TextButton(onClick = { openUrl(created!!.portalUrl) }) {
                            Text(tr("common.open"))
                        }
                    }
                } else if (shareableProjects.isEmpty()) {
                    Text(
                        tr("share.noCloudSyncedProjects"),
                        color = BauleiterColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    Eyebrow(tr("share.projectsToShare"))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Selects every shareable project by replacing the set with all of their
                        // ids.
                        TextButton(onClick = { selectedIds = shareableProjects.map { it.id }.toSet() }) { Text(tr("importData.selectAll")) }
                        // Disabled when nothing is selected, since clearing would change nothing.
                        TextButton(onClick = { selectedIds = emptySet() }, enabled = selectedIds.isNotEmpty()) { Text(tr("importData.exportSelectNone")) }
                    }
                    shareableProjects.forEach { project ->
                        val checked = project.id in selectedIds
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Tapping anywhere on the row toggles using the checked value
                                    // read during this composition.
                                    selectedIds = if (checked) selectedIds - project.id else selectedIds + project.id
                                }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox uses the new state it reports rather than inverting
                            // checked.
                            Checkbox(
                                checked = checked,
                                onCheckedChange = { on ->
                                    selectedIds = if (on) selectedIds + project.id else selectedIds - project.id
                                },
                            )
                            Text(project.sheetName, modifier = Modifier.weight(1f), fontSize = 14.sp)
                        }
                    }

                    // Text fields store raw input. Trimming happens where the values are used,
                    // such as recipientLabel.trim() in the result text.
                    BauleiterTextField(
                        value = recipientLabel,
                        onValueChange = { recipientLabel = it },
                        label = tr("share.recipientName"),
                        placeholder = tr("share.placeholderRecipientName"),
                    )
                    BauleiterTextField(
                        value = recipientEmail,
                        onValueChange = { recipientEmail = it },
                        label = tr("share.recipientEmailOptional"),
                        placeholder = tr("share.placeholderRecipientEmail"),
                    )
                    BauleiterTextField(
                        value = shareLabel,
                        onValueChange = { shareLabel = it },
                        label = tr("share.noteOptional"),
                        placeholder = tr("share.placeholderNote"),
                    )

                    Eyebrow(tr("share.linkExpires"))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The chips appear in the declaration order of ShareExpiryOption, and
                        // exactly one matches expiryOption.
                        ShareExpiryOption.entries.forEach { option ->
                            BauleiterFilterChip(
                                selected = expiryOption == option,
                                onClick = { expiryOption = option },
                                label = { Text(shareExpiryLabel(option), fontSize = 13.sp) },
                            )
                        }
                    }

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = includePhotos, onCheckedChange = { includePhotos = it })
                        Text(tr("share.includePhotos"), fontSize = 14.sp)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = includePdfs, onCheckedChange = { includePdfs = it })
                        Text(tr("share.includePdfs"), fontSize = 14.sp)
                    }

                    // The error is shown only in the form view. Once a link exists, the result
                    // view hides it.
                    error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            if (created != null) {
                // In the result view the only confirm action is Close, which calls onCreated
                // before onDismiss.
                TextButton(
                    onClick = {
                        onCreated()
                        onDismiss()
                    },
                ) { Text(tr("common.close")) }
            } else if (shareableProjects.isNotEmpty()) {
                // Holders rather than values are passed, so the coroutine reads the current input
                // and its writes recompose this dialog. The button is disabled while isCreating is
                // true, which prevents a second concurrent request.
                PrimaryButton(
                    onClick = {
                        scope.launch {
                            // The first failing check (token, recipient name, selection) sets its
                            // message and stops without sending anything.
                            submitProjectShare(
                                authRepository, language, errorState, recipientLabelState, selectedIdsState, isCreatingState,
                                expiryOptionState, recipientEmailState, shareLabelState, includePhotosState, includePdfsState, createdState,
                            )
                        }
                    },
                    enabled = !isCreating,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    // While a request runs, a small white spinner replaces the label.
                    if (isCreating) {
                        CircularProgressIndicator(
                            modifier = Modifier.width(14.dp).height(14.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(tr("share.createLink"), color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
        },
        dismissButton = {
            if (created == null && shareableProjects.isNotEmpty()) {
                // Cancel is hidden in the result view and in the empty state. In the empty state
                // neither button is shown, so the dialog can only be closed through
                // onDismissRequest.
                TextButton(onClick = onDismiss, enabled = !isCreating) { Text(tr("common.cancel")) }
            }
        },
    )
}

/**
 * Letters, digits and - _ . ~ pass through unchanged. A space becomes %20 rather than +, and a
 * newline becomes %0A. Every other character is encoded as its UTF-8 bytes in two-digit uppercase
 * hex, so "ä" becomes %C3%A4 and "&" becomes %26, which keeps the query parameters of the mailto
 * link intact.
 */
private fun encodeMail(value: String): String = buildString {
    value.forEach { character ->
        when {
            character in 'A'..'Z' || character in 'a'..'z' || character in '0'..'9' ||
                character == '-' || character == '_' || character == '.' || character == '~' -> append(character)
            character == ' ' -> append("%20")
            character == '\n' -> append("%0A")
            // Percent-encoding of the UTF-8 bytes
            else -> character.toString().toByteArray(Charsets.UTF_8).forEach { byte ->
                append("%" + (byte.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0'))
            }
        }
    }
}
