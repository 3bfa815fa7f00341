package de.norvivio.bauleiter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Position
import de.norvivio.bauleiter.excel.loadAppointments
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.pdf.AbnahmeAddressMapper
import de.norvivio.bauleiter.ui.components.Eyebrow
import de.norvivio.bauleiter.ui.components.GlassCard
import de.norvivio.bauleiter.ui.theme.BauleiterColors

/** A project opened from Projects, Home, Teams or (read-only) the Archive. */
@Composable
fun ImportDataScreen(
    data: ExcelReadResult,
    teams: List<Team>,
    teamsLoadError: String?,
    readOnly: Boolean,
    onBack: () -> Unit,
    authRepository: AuthRepository?,
    pendingUploadOpen: NewTeamUpload?,
    onUploadOpenConsumed: () -> Unit,
) {
    val projectId = data.project.id
    val assignments = remember(projectId) { mutableStateOf<List<AppointmentAssignment>>(emptyList()) }
    val selectedWohnungIds = remember(projectId) { mutableStateOf<Set<Long>>(emptySet()) }

    LaunchedEffect(projectId) { assignments.value = loadAppointments(projectId) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
    ) {
        TextButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = BauleiterColors.teal)
            Spacer(Modifier.width(6.dp))
            Text(if (readOnly) tr("importData.backArchive") else tr("importData.backProjects"), color = BauleiterColors.teal)
        }
        Eyebrow(if (readOnly) tr("importData.eyebrowArchivedProject") else tr("importData.eyebrowLocation"))
        Text(data.project.sheetName, color = BauleiterColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.W700)
        if (readOnly) {
            Spacer(Modifier.height(8.dp))
            Text(tr("importData.readOnlyBanner"), color = BauleiterColors.amber, fontSize = 13.sp)
        }
        Spacer(Modifier.height(18.dp))

        val selected = selectedWohnungIds.value
        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        tr("importData.wohnungenSelectedHeader", data.wohnungen.size, selected.size),
                        Modifier.weight(1f),
                        fontWeight = FontWeight.W700,
                    )
                    TextButton(onClick = { selectedWohnungIds.value = data.wohnungen.map { it.id }.toSet() }) {
                        Text(tr("importData.selectAll"))
                    }
                }
                TableRow(header = true) {
                    Spacer(Modifier.width(48.dp))
                    Cell(tr("importData.colNachWohnung"))
                    Cell(tr("importData.colNummerGeschoss"))
                    Cell(tr("importData.colWohnungMieter"))
                    Cell(tr("importData.colVorname"))
                    Cell(tr("importData.colStatus"))
                }
                data.wohnungen.forEach { wohnung ->
                    val isSelected = wohnung.id in selected
                    val toggle = { selectedWohnungIds.value = if (isSelected) selected - wohnung.id else selected + wohnung.id }
                    TableRow(Modifier.clickable(onClick = toggle)) {
                        Checkbox(checked = isSelected, onCheckedChange = { toggle() })
                        Cell(wohnung.nachWohnung)
                        Cell(wohnung.nummerGeschoss)
                        Cell(wohnung.wohnungMieter)
                        Cell(wohnung.vorname ?: tr("importData.emptyCell"))
                        Cell(
                            if (assignments.value.any { it.wohnungId == wohnung.id }) tr("importData.statusAssigned")
                            else tr("importData.emptyCell"),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        GlassCard(Modifier.fillMaxWidth()) {
            Column {
                val fenster = data.positionen.filter { it.wohnungId in selected }
                if (selected.isEmpty()) {
                    Text(tr("importData.fenster"), fontWeight = FontWeight.W700)
                    Text(tr("importData.selectWohnungenToSeeFenster"), color = BauleiterColors.textMuted, fontSize = 13.sp)
                } else {
                    Text(tr("importData.fensterSelectedHeader", fenster.size), fontWeight = FontWeight.W700)
                    TableRow(header = true) {
                        Cell(tr("importData.colNr"))
                        Cell(tr("importData.colMieter"))
                        Cell(tr("importData.colFloor"))
                        Cell(tr("importData.colBeschreibung"))
                        Cell(tr("importData.colTypMasse"))
                    }
                    fenster.forEach { pos -> FensterRow(pos, data) }
                }
            }
        }
    }
}

@Composable
private fun FensterRow(pos: Position, data: ExcelReadResult) {
    val wohnung = data.wohnungen.find { it.id == pos.wohnungId }
    TableRow {
        Cell(pos.position.toInt().toString())
        Cell(wohnung?.wohnungMieter ?: tr("importData.emptyCell"))
        Cell(wohnung?.nummerGeschoss ?: tr("importData.emptyCell"))
        Cell(pos.beschreibung)
        Cell("${AbnahmeAddressMapper.positionToTyp(pos)} ${AbnahmeAddressMapper.positionToMasse(pos)}".trim())
    }
}

@Composable
private fun TableRow(modifier: Modifier = Modifier, header: Boolean = false, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier.fillMaxWidth().padding(vertical = if (header) 6.dp else 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun RowScope.Cell(text: String) {
    Text(text, Modifier.weight(1f), fontSize = 13.sp, color = BauleiterColors.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
}
