/*
 * Runs a dialog wizard that collects the data for an Abnahmeprotokoll PDF, writes the file and can
 * upload it. The step state moves from MonteurName to Team, Cover and ScopeChoice. From there it
 * goes either straight to one Checklist for every window, or through rounds of GroupSelect and
 * Checklist until each window has a selection. next() validates and advances the steps, and
 * generate() asks for a save target, builds the HTML and PDF in a coroutine and ends in Done or
 * Error. withGroupSelection merges each group's edited selection into the per-window map that
 * generate receives.
 */
package de.norvivio.bauleiter.ui.abnahme

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.WohnungPhotos
import de.norvivio.bauleiter.i18n.LocalAppLanguage
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.i18n.translate
import de.norvivio.bauleiter.pdf.AbnahmePdfBuilder
import de.norvivio.bauleiter.pdf.AbnahmePdfInput
import de.norvivio.bauleiter.pdf.AbnahmeVariant
import de.norvivio.bauleiter.pdf.ProtocolDefinitions
import de.norvivio.bauleiter.pdf.ProtocolDetailKind
import de.norvivio.bauleiter.pdf.ProtocolItemDetails
import de.norvivio.bauleiter.pdf.ProtocolSelection
import de.norvivio.bauleiter.pdf.buildAbnahmeHtml
import de.norvivio.bauleiter.pdf.generateAbnahmePdfFile
import de.norvivio.bauleiter.pdf.loadAbnahmePdfTemplateHtml
import de.norvivio.bauleiter.pdf.openLocalPdf
import de.norvivio.bauleiter.pdf.resolvePhotoUrisForPositions
import de.norvivio.bauleiter.pdf.showAbnahmePdfSaveDialog
import de.norvivio.bauleiter.ui.components.BauleiterFilterChip
import kotlinx.coroutines.launch

/** The selection of one group of windows, added to the selections made so far. */
internal fun withGroupSelection(
    selections: Map<Long, ProtocolSelection>,
    positionIds: Collection<Long>,
    selection: ProtocolSelection,
): Map<Long, ProtocolSelection> = selections + positionIds.associateWith { selection }

/**
 * The wizard that writes the Abnahmeprotokoll PDF for one appointment: monteur name, protocol
 * type, cover, checklist (for all windows or per group), then the save dialog. The written PDF
 * can be opened and uploaded to the appointment ([uploadAppointmentId], [team]); [onUploaded]
 * runs after a successful upload.
 */
@Composable
fun AbnahmeWizard(
    launch: AbnahmeWizardLaunch,
    projectSheetName: String,
    photos: WohnungPhotos?,
    uploadAppointmentId: String,
    team: Team,
    firebaseIdToken: String?,
    onDismiss: () -> Unit,
    onUploaded: () -> Unit,
) {
    // Coroutines launched here are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val language = LocalAppLanguage.current
    val positionen = launch.positionen
    // Every wizard starts at the monteur name step. step alone picks the title, body and buttons
    // below.
    var step by remember { mutableStateOf(WizardStep.MonteurName) }
    var monteurName by remember { mutableStateOf("") }
    // Stays null until a chip is picked on the Team step, and next() does not leave that step
    // while it is null.
    var variant by remember { mutableStateOf<AbnahmeVariant?>(null) }
    // The cover fields are optional, so the Cover step always advances.
    var maengelfrei by remember { mutableStateOf(false) }
    var anfang by remember { mutableStateOf("") }
    var stepError by remember { mutableStateOf<String?>(null) }
    // Windows of the group being edited, the selections made so far and the one being edited.
    var groupIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Maps each window id to its checklist selection. A window counts as done once its id is a
    // key.
    var selections by remember { mutableStateOf<Map<Long, ProtocolSelection>>(emptyMap()) }
    // The selection being edited on the Checklist step. When next() leaves that step, it is copied
    // to every id in groupIds.
    var current by remember { mutableStateOf(ProtocolSelection()) }
    // Ids of checklist items whose detail fields are expanded. The set is not reset between
    // groups.
    var openDetails by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Path of the written PDF. It is set only after a successful write and is used by the open and
    // upload buttons.
    var savedPath by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Kept as MutableState objects rather than delegated vars because uploadAbnahmePdf receives
    // and writes them.
    val isUploading = remember { mutableStateOf(false) }
    val uploadError = remember { mutableStateOf<String?>(null) }
    val uploadMessage = remember { mutableStateOf<String?>(null) }
    // Recomputed on every composition: the windows that still have no selection, which GroupSelect
    // lists.
    val unassigned = positionen.filter { it.id !in selections }

    // first throws if the id is not in positionen. Callers only pass ids taken from positionen.
    fun windowLabel(id: Long) = positionen.first { it.id == id }.let {
        translate(language, "abnahmePdf.windowLabel", it.position.toInt(), it.raum)
    }

    fun generate(all: Map<Long, ProtocolSelection>) {
        val wohnung = launch.wohnung
        // Without a variant, generate returns without changing the step.
        val chosenVariant = variant ?: return
        if (wohnung == null) {
            errorMessage = translate(language, "abnahmePdf.errorGenerate")
            step = WizardStep.Error
            return
        }
        // The save dialog runs before the step changes. The suggested file name comes from the
        // variant and the Wohnung id.
        val target = showAbnahmePdfSaveDialog(AbnahmePdfBuilder.defaultPdfFileName(chosenVariant, wohnung.id))
        // A null target is treated as cancelled and shown on the Error step.
        if (target == null) {
            errorMessage = translate(language, "abnahmePdf.cancelled")
            step = WizardStep.Error
            return
        }
        // From here the dialog cannot be dismissed and shows no buttons until the coroutine sets
        // Done or Error.
        step = WizardStep.Generating
        scope.launch {
            // Resolves the before and after photo URIs per position, passing the Firebase token,
            // which may be null.
            val (before, after) = resolvePhotoUrisForPositions(photos, positionen, firebaseIdToken)
            val input = AbnahmePdfInput(
                projectSheetName, wohnung, launch.assignment, positionen, chosenVariant, monteurName.trim(),
                maengelfrei, anfang.trim(), all, photos, before, after,
            )
            // runCatching catches template and HTML build errors. getOrThrow inside mapCatching
            // sends a failed file write down the same failure path, so one onFailure handles both.
            val result = runCatching { buildAbnahmeHtml(loadAbnahmePdfTemplateHtml(), AbnahmePdfBuilder.build(input)) }
                .mapCatching { html -> generateAbnahmePdfFile(html, target.absolutePath).getOrThrow() }
            result.onSuccess { path ->
                savedPath = path
                // The written PDF is opened right away, before the Done step shows.
                openLocalPdf(path)
                step = WizardStep.Done
            }.onFailure {
                // A message m is appended as ": m" after the translated error text. Without a
                // message, the text stands alone.
                errorMessage = translate(language, "abnahmePdf.errorGenerate") + (it.message?.let { m -> ": $m" } ?: "")
                step = WizardStep.Error
            }
        }
    }

    // Each press first clears the last step error, then validates the current step. A failed check
    // keeps the step and shows the error under the body.
    fun next() {
        stepError = null
        when (step) {
            // A name of only spaces counts as blank. The name is trimmed later, when the PDF input
            // is built.
            WizardStep.MonteurName ->
                if (monteurName.isBlank()) stepError = translate(language, "abnahmePdf.monteurHint")
                else step = WizardStep.Team
            // On this step the choice is the protocol type, so a variant chip must be picked.
            WizardStep.Team ->
                if (variant == null) stepError = translate(language, "abnahmePdf.errorMissingTeam")
                else step = WizardStep.Cover
            WizardStep.Cover -> step = WizardStep.ScopeChoice
            // An empty group does nothing and shows no error. Otherwise the edit starts from a
            // fresh selection.
            WizardStep.GroupSelect -> if (groupIds.isNotEmpty()) {
                current = ProtocolSelection()
                step = WizardStep.Checklist
            }
            WizardStep.Checklist -> {
                // Merges current into every window of the group, then clears the group. If every
                // window now has a selection, the PDF is generated from the full map; otherwise
                // another GroupSelect round starts. Example: with 3 windows, group {1, 2} leaves
                // window 3 for the next round.
                val all = withGroupSelection(selections, groupIds, current)
                selections = all
                groupIds = emptySet()
                if (positionen.all { it.id in all }) generate(all) else step = WizardStep.GroupSelect
            }
            else -> Unit
        }
    }

    // Tapping outside or pressing back is ignored while the PDF is generated or uploaded.
    AlertDialog(
        onDismissRequest = { if (step != WizardStep.Generating && !isUploading.value) onDismiss() },
        title = {
            Text(
                when (step) {
                    WizardStep.Team -> tr("abnahmePdf.stepTeam")
                    WizardStep.Cover -> tr("abnahmePdf.stepCover")
                    WizardStep.ScopeChoice -> tr("abnahmePdf.stepScope")
                    WizardStep.GroupSelect -> tr("abnahmePdf.stepGroupSelect")
                    WizardStep.Checklist -> tr("abnahmePdf.stepChecklist")
                    WizardStep.Generating -> tr("abnahmePdf.generating")
                    WizardStep.Done -> tr("abnahmePdf.doneTitle")
                    WizardStep.Error -> tr("abnahmePdf.errorTitle")
                    WizardStep.MonteurName -> tr("abnahmePdf.title")
                },
            )
        },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when (step) {
                    WizardStep.MonteurName -> {
                        Text(tr("abnahmePdf.monteurHint"))
                        OutlinedTextField(
                            monteurName,
                            { monteurName = it },
                            label = { Text(tr("abnahmePdf.monteurName")) },
                            singleLine = true,
                        )
                    }
                    WizardStep.Team -> {
                        Text(tr("abnahmePdf.teamHint"))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            BauleiterFilterChip(
                                variant == AbnahmeVariant.Fenstermontage,
                                { variant = AbnahmeVariant.Fenstermontage },
                            ) {
                                Text(tr("importData.pdfFenstermontage"))
                            }
                            BauleiterFilterChip(
                                variant == AbnahmeVariant.Trockenbau,
                                { variant = AbnahmeVariant.Trockenbau },
                            ) {
                                Text(tr("importData.pdfTrockenbau"))
                            }
                        }
                    }
                    WizardStep.Cover -> {
                        CheckRow(tr("abnahmePdf.maengelfrei"), maengelfrei) { maengelfrei = it }
                        // anfang is optional and is trimmed when the PDF input is built.
                        OutlinedTextField(
                            anfang,
                            { anfang = it },
                            label = { Text(tr("abnahmePdf.anfangOptional")) },
                            singleLine = true,
                        )
                    }
                    // Same-for-all puts every window into one group and goes straight to the
                    // Checklist, so the next press generates at once. Per-window goes to
                    // GroupSelect.
                    WizardStep.ScopeChoice -> {
                        Text(tr("abnahmePdf.scopeHint"))
                        TextButton(onClick = {
                            groupIds = positionen.map { it.id }.toSet()
                            current = ProtocolSelection()
                            step = WizardStep.Checklist
                        }) { Text(tr("abnahmePdf.sameForAll")) }
                        TextButton(onClick = { step = WizardStep.GroupSelect }) {
                            Text(tr("abnahmePdf.customizePerWindow"))
                        }
                    }
                    WizardStep.GroupSelect -> {
                        Text(tr("abnahmePdf.groupSelectHint"))
                        Text(
                            tr("abnahmePdf.unassignedCount", unassigned.size),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Only unassigned windows are offered, so each window joins at most one
                        // group.
                        unassigned.forEach { pos ->
                            CheckRow(windowLabel(pos.id), pos.id in groupIds) { on ->
                                groupIds = if (on) groupIds + pos.id else groupIds - pos.id
                            }
                        }
                    }
                    WizardStep.Checklist -> {
                        // Shows the all-windows text when the group holds every window, and
                        // otherwise the labels of its windows.
                        val target = if (groupIds.size == positionen.size) tr("abnahmePdf.allWindows")
                        else groupIds.joinToString { windowLabel(it) }
                        Text(tr("abnahmePdf.checklistFor", target))
                        // variant is set before this step can be reached. The fallback only
                        // satisfies the non-null type.
                        ProtocolDefinitions.itemsFor(variant ?: AbnahmeVariant.Fenstermontage).forEach { item ->
                            val checked = current.isChecked(item.id)
                            // Unchecking removes the id from checkedIds, but details already
                            // entered for the item stay in current.details.
                            CheckRow(item.labelDe, checked) { on ->
                                current = current.copy(
                                    checkedIds = if (on) current.checkedIds + item.id else current.checkedIds - item.id,
                                )
                            }
                            // The details toggle appears only for checked items whose kind is not
                            // None.
                            if (checked && item.detailKind != ProtocolDetailKind.None) {
                                val open = item.id in openDetails
                                TextButton(onClick = {
                                    openDetails = if (open) openDetails - item.id else openDetails + item.id
                                }) {
                                    Text(if (open) tr("abnahmePdf.hideDetails") else tr("abnahmePdf.details"))
                                }
                                // Each edit replaces the details stored under this item id.
                                if (open) DetailFields(item.detailKind, current.detailFor(item.id)) { details ->
                                    current = current.copy(details = current.details + (item.id to details))
                                }
                            }
                        }
                    }
                    WizardStep.Generating -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator()
                        Text(tr("abnahmePdf.generatingHint"))
                    }
                    WizardStep.Done -> {
                        Text(tr("abnahmePdf.doneMessage", savedPath.orEmpty()))
                        // The upload progress, success and error lines come from the states that
                        // uploadAbnahmePdf writes.
                        if (isUploading.value) Text(tr("mediaUpload.uploadingPdf"))
                        uploadMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                        uploadError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                    WizardStep.Error -> Text(errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error)
                }
                // Validation messages from next() appear under the body of any step.
                stepError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            when (step) {
                WizardStep.Done -> Row {
                    TextButton(onClick = { savedPath?.let(::openLocalPdf) }) { Text(tr("abnahmePdf.openPdf")) }
                    // Disabled during an upload and once an upload message is set.
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Without a Wohnung, the upload does nothing.
                                val wohnung = launch.wohnung ?: return@launch
                                uploadAbnahmePdf(
                                    savedPath, uploadAppointmentId, team, variant, wohnung, firebaseIdToken,
                                    isUploading, uploadError, uploadMessage, language,
                                )
                                // onUploaded runs only when uploadAbnahmePdf has left a message in
                                // uploadMessage.
                                if (uploadMessage.value != null) onUploaded()
                            }
                        },
                        enabled = !isUploading.value && uploadMessage.value == null,
                    ) { Text(tr("mediaUpload.saveAndUpload")) }
                }
                WizardStep.Checklist -> TextButton(onClick = ::next) {
                    // True when the current group covers every window still without a selection.
                    // This matches the check next() makes after merging, so the label reads
                    // generate exactly when the press will generate.
                    val lastGroup = positionen.all { it.id in selections || it.id in groupIds }
                    Text(if (lastGroup) tr("abnahmePdf.generate") else tr("common.next"))
                }
                // ScopeChoice advances through its body buttons, and Generating and Error offer no
                // confirm action.
                WizardStep.ScopeChoice, WizardStep.Generating, WizardStep.Error -> Unit
                else -> TextButton(onClick = ::next) { Text(tr("common.next")) }
            }
        },
        dismissButton = {
            if (step != WizardStep.Generating) {
                // Hidden while generating and disabled during an upload. On Done and Error it
                // reads close instead of cancel.
                TextButton(onClick = onDismiss, enabled = !isUploading.value) {
                    Text(
                        if (step == WizardStep.Done || step == WizardStep.Error) tr("common.close")
                        else tr("common.cancel"),
                    )
                }
            }
        },
    )
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row toggles the value, and the checkbox passes its own new value to
    // the same callback.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheckedChange = onChange)
        Text(label, Modifier.padding(start = 4.dp))
    }
}

/** A description, or for "Möbel geräumt" the object and the time it took. */
@Composable
private fun DetailFields(
    kind: ProtocolDetailKind,
    details: ProtocolItemDetails,
    onChange: (ProtocolItemDetails) -> Unit,
) {
    // The Text kind gets one description field and returns. Every other kind reaching this point
    // gets the object field plus hours and minutes.
    if (kind == ProtocolDetailKind.Text) {
        OutlinedTextField(
            details.text,
            { onChange(details.copy(text = it)) },
            label = { Text(tr("abnahmePdf.detailText")) },
        )
        return
    }
    OutlinedTextField(
        details.text,
        { onChange(details.copy(text = it)) },
        label = { Text(tr("abnahmePdf.moebelObject")) },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Zero shows as an empty field. Input keeps only digits, at most the first two, so values
        // run from 0 to 99: "1a5" gives 15, "123" gives 12, and an empty field gives 0.
        OutlinedTextField(
            if (details.hours == 0) "" else details.hours.toString(),
            { onChange(details.copy(hours = it.filter(Char::isDigit).take(2).toIntOrNull() ?: 0)) },
            Modifier.weight(1f),
            label = { Text(tr("abnahmePdf.hours")) },
            singleLine = true,
        )
        // Minutes follow the same rule, so values up to 99 are accepted here too.
        OutlinedTextField(
            if (details.minutes == 0) "" else details.minutes.toString(),
            { onChange(details.copy(minutes = it.filter(Char::isDigit).take(2).toIntOrNull() ?: 0)) },
            Modifier.weight(1f),
            label = { Text(tr("abnahmePdf.minutes")) },
            singleLine = true,
        )
    }
}
