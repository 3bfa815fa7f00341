/*
 * Deletes one appointment assignment locally, then mirrors the deletion to Firebase and re-saves
 * the project to the cloud. run removes the entry from the local store and the shared assignments
 * state first. It stops quietly when there is no auth repository or token. It tries the cloud
 * delete under an id built from the matched team id, then under one built from the raw e-mail,
 * posts a message and saves the remaining assignments. isSyncing is true only while the cloud
 * calls run.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.auth.AuthRepository
import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.deleteAppointment
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.buildAppointmentId
import de.norvivio.bauleiter.firestore.deleteAppointmentFromFirebase
import de.norvivio.bauleiter.firestore.saveBauleiterProjectToCloud
import de.norvivio.bauleiter.i18n.LanguagePreferences
import de.norvivio.bauleiter.i18n.translate

internal class ImportDataScreenDeleteSync(
    private val projectId: Long,
    private val toRemove: AppointmentAssignment,
    private val authRepository: AuthRepository?,
    private val teams: List<Team>,
    private val result: ExcelReadResult,
    private val isSyncing: MutableState<Boolean>,
    private val syncMessage: MutableState<String?>,
    private val assignments: MutableState<List<AppointmentAssignment>>,
) {
    suspend fun run() {
        deleteAppointment(projectId, toRemove)
        // Off the list before the full cloud save below, or that save would put it back.
        assignments.value = assignments.value - toRemove
        val auth = authRepository ?: return
        // Prefers a freshly refreshed token over the cached user's token; with neither, the local
        // deletion stands but nothing is synced.
        val token = auth.refreshIdToken() ?: auth.currentUser.value?.idToken ?: return
        // Matching ignores case and surrounding spaces; with no match the e-mail becomes the team
        // id, so both ids are equal and the retry is skipped.
        val teamId = teams.firstOrNull { it.email.trim().equals(toRemove.teamEmail.trim(), ignoreCase = true) }?.id
            ?: toRemove.teamEmail
        val appointmentId = buildAppointmentId(projectId, teamId, toRemove.wohnungId, toRemove.dateMillis)
        val appointmentIdByEmail = buildAppointmentId(projectId, toRemove.teamEmail, toRemove.wohnungId, toRemove.dateMillis)
        isSyncing.value = true
        try {
            var r = deleteAppointmentFromFirebase(appointmentId, token)
            // Also try the id built from the team e-mail; the message reflects the attempt that ran last.
            if (r.isFailure && appointmentId != appointmentIdByEmail) {
                r = deleteAppointmentFromFirebase(appointmentIdByEmail, token)
            }
            syncMessage.value = r.exceptionOrNull()?.let { e ->
                e.message ?: translate(LanguagePreferences.load(), "importData.deleteFailed")
            } ?: translate(LanguagePreferences.load(), "importData.appointmentDeletedFromFirebase")
            // Runs even when both deletes failed, uploading the already shortened list.
            saveBauleiterProjectToCloud(
                result.project,
                result.wohnungen,
                result.positionen,
                assignments.value,
                token,
            )
        } finally {
            isSyncing.value = false
        }
    }
}
