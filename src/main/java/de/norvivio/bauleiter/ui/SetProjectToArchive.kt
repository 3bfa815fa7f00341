package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.excel.Project

/**
 * Marks a specific project as pending archive by updating the shared dialog-target state.
 */
internal class SetProjectToArchive(
  private val project: Project,
  private val projectToArchive: MutableState<Project?>,
) : () -> Unit {
  override fun invoke() {
    // Only records the target; ArchiveProjectAction resets it to null after a successful archive.
    projectToArchive.value = project
  }
}
