package de.norvivio.bauleiter.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.ui.components.GlassCard
import de.norvivio.bauleiter.ui.components.ScreenTitle
import de.norvivio.bauleiter.ui.theme.BauleiterColors

/** The company's teams. */
@Composable
fun TeamsScheduleScreen(
    teams: List<Team>,
    teamsLoadError: String?,
    projects: List<Project>,
    companyName: String?,
    authRepository: AuthRepository?,
    onBack: () -> Unit,
    onOpenProjectById: (Long) -> Unit,
    onOpenUpload: (NewTeamUpload) -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
    ) {
        ScreenTitle(
            if (companyName.isNullOrBlank()) tr("teams.title") else tr("teams.titleWithCompany", companyName),
            tr("teams.subtitle"),
        )
        Spacer(Modifier.height(18.dp))
        teamsLoadError?.let { Text(tr("common.errorPrefix", it), color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        if (teams.isEmpty()) {
            Text(tr("teams.noTeamsYet"), color = BauleiterColors.textMuted, fontSize = 13.sp)
        }
        teams.forEach { team ->
            GlassCard(Modifier.fillMaxWidth()) {
                Column {
                    Text(team.displayName.ifBlank { team.email }, color = BauleiterColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.W700)
                    Text(team.email, color = BauleiterColors.textSecondary, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
