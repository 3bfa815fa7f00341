package de.norvivio.bauleiter.ui

import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches opening of the given project in the surrounding scope and hands the result to the callback.
 */
internal class OpenProjectAction(
  private val scope: CoroutineScope,
  private val project: Project,
  private val onOpenProject: (ExcelReadResult) -> Unit,
) : () -> Unit {
  /**
   * Returns at once; the load runs in the scope's coroutine and is cancelled with that scope.
   */
  override fun invoke() {
    scope.launch {
      openProject(project, onOpenProject)
    }
  }
}
