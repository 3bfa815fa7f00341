/*
 * Bundles what is needed to open the Abnahme wizard: the appointment assignment, its positions and
 * a Wohnung that may be absent.
 */
package de.norvivio.bauleiter.ui.abnahme

import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.Position
import de.norvivio.bauleiter.excel.Wohnung

data class AbnahmeWizardLaunch(
    val assignment: AppointmentAssignment,
    val wohnung: Wohnung?,
    val positionen: List<Position>,
)
