/*
 * Turns an AbnahmePdfInput into the AbnahmeData that the acceptance protocol PDF is drawn from.
 * build takes address parts from both the project sheet name and the Wohnung, and makes one table
 * row and one page per position. For the Fenstermontage variant only, it also collects extra-work
 * and remaining-work rows from each position's protocol selection. The private helpers format the
 * checked checklist labels and durations, and the public helpers name the output file and look up
 * a position's photos.
 */
package de.norvivio.bauleiter.pdf

import de.norvivio.bauleiter.excel.Position
import de.norvivio.bauleiter.excel.Wohnung
import de.norvivio.bauleiter.firestore.FensterPhotos
import de.norvivio.bauleiter.firestore.WohnungPhotos
import de.norvivio.bauleiter.ui.formatDateFromMillis

/**
 * Baut aus den Eingaben die [AbnahmeData] fuer das Abnahmeprotokoll-PDF.
 */
object AbnahmePdfBuilder {

    fun build(input: AbnahmePdfInput): AbnahmeData {
        val wohnung = input.wohnung
        val (streetFromSheet, houseFromSheet) =
            AbnahmeAddressMapper.locationSheetToStreetAndNumber(input.projectSheetName)

        // Hausnummer der Wohnung hat Vorrang, Strasse aus dem Tabellenblatt hat Vorrang.
        val houseNumberForPdf =
            AbnahmeAddressMapper.wohnungToHouseNumber(wohnung).ifBlank { houseFromSheet }
        // If the sheet yields a blank street, nachWohnung is used instead.
        val streetForPdf = streetFromSheet.ifBlank { wohnung.nachWohnung }

        val floor = AbnahmeAddressMapper.wohnungToFloor(wohnung)
        val entry = AbnahmeAddressMapper.wohnungToEntry(wohnung)

        val checklistItems = ProtocolDefinitions.itemsFor(input.variant)

        // Every position gets one row, in input order, and its number passes through toInt()
        // before becoming text.
        val positionenTabelle = input.positionen.map { pos ->
            PositionRow(
                pos = pos.position.toInt().toString(),
                raum = pos.raum,
                masse = AbnahmeAddressMapper.positionToMasse(pos),
                bemerkungen = pos.beschreibung
            )
        }

        // Only Fenstermontage collects extra work. Positions with no entry in protocolByPositionId
        // are skipped, and each position with moebel_geraumt checked adds a row with its text and
        // formatted time.
        val zusatzarbeiten = buildList {
            if (input.variant == AbnahmeVariant.Fenstermontage) {
                input.positionen.forEach { pos ->
                    val sel = input.protocolByPositionId[pos.id] ?: return@forEach
                    if (sel.isChecked("moebel_geraumt")) {
                        val detail = sel.detailFor("moebel_geraumt")
                        val zeitStr = formatZeit(detail.hours, detail.minutes)
                        add(ZusatzarbeitRow(pos.raum, detail.text, zeitStr))
                    }
                }
            }
        }

        // Same filter as the list above, but keyed on restarbeiten and carrying only the detail
        // text.
        val restarbeitenRows = buildList {
            if (input.variant == AbnahmeVariant.Fenstermontage) {
                input.positionen.forEach { pos ->
                    val sel = input.protocolByPositionId[pos.id] ?: return@forEach
                    if (sel.isChecked("restarbeiten")) {
                        val detail = sel.detailFor("restarbeiten")
                        add(RestarbeitenRow(pos.raum, detail.text))
                    }
                }
            }
        }

        // Unlike the two lists above, every position gets a page for either variant. A missing
        // selection falls back to a default ProtocolSelection(), missing image lists become empty,
        // and own remarks, start and end are left blank.
        val fensterPages = input.positionen.map { pos ->
            val sel = input.protocolByPositionId[pos.id] ?: ProtocolSelection()
            val beforeUris = input.resolvedBeforeImages[pos.id].orEmpty()
            val afterUris = input.resolvedAfterImages[pos.id].orEmpty()

            FensterPageData(
                raum = pos.raum,
                typ = AbnahmeAddressMapper.positionToTyp(pos),
                beforeImages = beforeUris,
                afterImages = afterUris,
                checkedOptions = buildCheckedLabels(input.variant, sel, checklistItems),
                eigenBemerkungen = "",
                anfang = "",
                ende = ""
            )
        }

        val datum = formatDateFromMillis(input.assignment.dateMillis)
        val ort = AbnahmeAddressMapper.locationSheetToOrt(input.projectSheetName)
        // Trimming removes the separating space when one part is blank, e.g. a blank street with
        // house "12" gives "12".
        val strasse = "$streetForPdf $houseNumberForPdf".trim()
        val bewohnerName = AbnahmeAddressMapper.wohnungToBewohnerName(wohnung)
        // Blank parts are dropped before joining: "2. OG" and "links" give "2. OG, links", a floor
        // alone gives "2. OG", and both blank give an empty string.
        val etageLage = listOfNotNull(
            floor.takeIf { it.isNotBlank() },
            entry.takeIf { it.isNotBlank() }
        ).joinToString(", ")

        // The arguments are positional, so their order must match AbnahmeData's parameter order.
        return AbnahmeData(
            ort,
            strasse,
            bewohnerName,
            etageLage,
            datum,
            input.anfang,
            input.maengelfrei,
            zusatzarbeiten,
            restarbeitenRows,
            positionenTabelle,
            wohnung.vorname.orEmpty(),
            wohnung.nachname.orEmpty(),
            input.monteurName,
            "",
            "",
            fensterPages
        )
    }

    fun defaultPdfFileName(variant: AbnahmeVariant, wohnungId: Long): String {
        // The when is an expression with no else branch, so any new AbnahmeVariant value needs its
        // own prefix here.
        val prefix = when (variant) {
            AbnahmeVariant.Fenstermontage -> "abnahme"
            AbnahmeVariant.Trockenbau -> "abnahme_trockenbau"
        }
        // For example, Trockenbau with id 42 gives abnahme_trockenbau_42_<millis>.pdf, so exports
        // made in different milliseconds get different names.
        return "${prefix}_${wohnungId}_${System.currentTimeMillis()}.pdf"
    }

    private fun buildCheckedLabels(
        variant: AbnahmeVariant,
        sel: ProtocolSelection,
        items: List<ProtocolItemDefinition>
    ): List<String> = buildList {
        // Labels follow the order of the checklist definitions, and unchecked items are skipped.
        items.forEach { item ->
            if (!sel.isChecked(item.id)) return@forEach
            when (item.id) {
                "restarbeiten" -> {
                    val detail = sel.detailFor(item.id)
                    val extra = detail.text.takeIf { it.isNotBlank() }
                    // A blank detail text leaves the bare label; otherwise the text is appended
                    // after a colon.
                    add(item.labelDe + (extra?.let { ": $it" } ?: ""))
                }
                "nicht_montiert" -> {
                    val reason = sel.detailFor(item.id).text.trim()
                    // If the reason is blank, the final trim drops the space and leaves just the
                    // label.
                    add("${item.labelDe} $reason".trim())
                }
                "moebel_geraumt" -> {
                    if (variant == AbnahmeVariant.Fenstermontage) {
                        val detail = sel.detailFor(item.id)
                        val zeitStr = formatZeit(detail.hours, detail.minutes)
                        // For example, "Schrank" with 0 h 20 min gives "label: Schrank – 20min";
                        // if both are blank, the label stands alone.
                        val extra = listOfNotNull(
                            detail.text.takeIf { it.isNotBlank() },
                            zeitStr.takeIf { it.isNotBlank() }
                        ).joinToString(" – ")
                        add(item.labelDe + (if (extra.isNotBlank()) ": $extra" else ""))
                    } else {
                        add(item.labelDe)
                    }
                }
                else -> add(item.labelDe)
            }
        }
    }

    /**
     * Zero or negative parts are left out: (1, 30) gives "1h 30min", (2, 0) gives "2h", and (0, 0)
     * gives an empty string.
     */
    private fun formatZeit(hours: Int, minutes: Int): String =
        when {
            hours > 0 && minutes > 0 -> "${hours}h ${minutes}min"
            hours > 0 -> "${hours}h"
            minutes > 0 -> "${minutes}min"
            else -> ""
        }

    fun fensterPhotosForPosition(photos: WohnungPhotos?, positionId: Long): FensterPhotos? {
        if (photos == null) return null
        // No photos yields null; keys are the position id as text.
        val map = photos.fensterPhotos
        return map[positionId.toString()] ?: map[positionId.toString().removeSuffix(".0")]
    }
}
