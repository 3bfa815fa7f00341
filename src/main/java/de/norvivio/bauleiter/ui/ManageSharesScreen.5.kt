package de.norvivio.bauleiter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.i18n.AppLanguage
import de.norvivio.bauleiter.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the delete-share confirmation dialog.
@Composable
private fun DeleteShareDialogBody(
    deleteTarget: ProjectShareSummary,
    deleteError: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // ifBlank also catches whitespace-only labels, so a label of "  " gets the generic client
        // wording rather than an empty name in the sentence.
        val recipientName = deleteTarget.recipientLabel.ifBlank {
            tr("manageShares.revokeBodyFallbackClient")
        }
        Text(text = tr("manageShares.deleteBody", recipientName))
        // The error line appears only while the holder is non-null. Writing null to it removes the
        // line.
        readDeleteError(deleteError)?.let { error ->
            Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Closes the create-share dialog and reloads the screen's data in the background.
private fun createShareTask(
    scope: CoroutineScope,
    showCreateDialog: MutableState<Boolean>,
    authRepository: AuthRepository,
    language: AppLanguage,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    projects: MutableState<List<Project>>,
    cloudSyncedProjectIds: MutableState<Set<Long>>,
    shares: MutableState<List<ProjectShareSummary>>,
) {
    // The dialog is closed synchronously, before the reload is launched, so it disappears at once
    // whatever the reload's outcome and however long it takes.
    writeShowCreateDialog(showCreateDialog, false)
    // The reload runs in the caller's scope, so cancelling that scope cancels it too, and the
    // remaining state writes are then skipped.
    scope.launch {
        loadShares(authRepository, language, isLoading, loadError, projects, cloudSyncedProjectIds, shares)
    }
}

/**
 * These accessors wrap Compose state holders. A read during composition subscribes that composable
 * to the value, and a write schedules its recomposition.
 */
fun readShares(holder: MutableState<List<ProjectShareSummary>>): List<ProjectShareSummary> = holder.value

fun writeShares(holder: MutableState<List<ProjectShareSummary>>, value: List<ProjectShareSummary>) {
    holder.value = value
}

private fun readIsLoading(holder: MutableState<Boolean>): Boolean = holder.value

private fun writeIsLoading(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun readLoadError(holder: MutableState<String?>): String? = holder.value

private fun writeLoadError(holder: MutableState<String?>, value: String?) {
    holder.value = value
}

private fun readShareToRevoke(holder: MutableState<ProjectShareSummary?>): ProjectShareSummary? = holder.value

fun writeShareToRevoke(holder: MutableState<ProjectShareSummary?>, value: ProjectShareSummary?) {
    holder.value = value
}

private fun readShareToDelete(holder: MutableState<ProjectShareSummary?>): ProjectShareSummary? = holder.value

fun writeShareToDelete(holder: MutableState<ProjectShareSummary?>, value: ProjectShareSummary?) {
    holder.value = value
}

private fun readIsRevoking(holder: MutableState<Boolean>): Boolean = holder.value

fun writeIsRevoking(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun readIsDeleting(holder: MutableState<Boolean>): Boolean = holder.value

fun writeIsDeleting(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun readRevokeError(holder: MutableState<String?>): String? = holder.value

fun writeRevokeError(holder: MutableState<String?>, value: String?) {
    holder.value = value
}

private fun readDeleteError(holder: MutableState<String?>): String? = holder.value

fun writeDeleteError(holder: MutableState<String?>, value: String?) {
    holder.value = value
}

private fun readShowCreateDialog(holder: MutableState<Boolean>): Boolean = holder.value

private fun writeShowCreateDialog(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

private fun readProjects(holder: MutableState<List<Project>>): List<Project> = holder.value

private fun writeProjects(holder: MutableState<List<Project>>, value: List<Project>) {
    holder.value = value
}

private fun readCloudSyncedProjectIds(holder: MutableState<Set<Long>>): Set<Long> = holder.value

private fun writeCloudSyncedProjectIds(holder: MutableState<Set<Long>>, value: Set<Long>) {
    holder.value = value
}
