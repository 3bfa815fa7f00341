package de.norvivio.bauleiter.ui

import androidx.compose.runtime.MutableState
import de.norvivio.bauleiter.excel.Project

/**
 * Marks a specific project as pending removal by updating the shared dialog-target state.
 */
internal class SetProjectToRemove(
  private val project: Project,
  private val projectToRemove: MutableState<Project?>,
) : () -> Unit {
  override fun invoke() {
    // Only records the target; nothing is removed by this call.
    projectToRemove.value = project
  }
}
