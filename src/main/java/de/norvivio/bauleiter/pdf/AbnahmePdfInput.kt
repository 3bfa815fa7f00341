/*
 * Carries everything needed to render one Abnahme PDF for a Wohnung: the project sheet, the
 * appointment, the positions, the variant, the fitter, the defect status, and per-position
 * protocol choices and images keyed by position id.
 */
package de.norvivio.bauleiter.pdf

import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.Position
import de.norvivio.bauleiter.excel.Wohnung
import de.norvivio.bauleiter.firestore.WohnungPhotos

/**
 * The two resolved image maps default to empty, so callers without resolved images can leave them
 * out, and photos may be null.
 */
data class AbnahmePdfInput(
    val projectSheetName: String,
    val wohnung: Wohnung,
    val assignment: AppointmentAssignment,
    val positionen: List<Position>,
    val variant: AbnahmeVariant,
    val monteurName: String,
    val maengelfrei: Boolean,
    val anfang: String,
    val protocolByPositionId: Map<Long, ProtocolSelection>,
    val photos: WohnungPhotos?,
    val resolvedBeforeImages: Map<Long, List<String>> = emptyMap(),
    val resolvedAfterImages: Map<Long, List<String>> = emptyMap(),
)
