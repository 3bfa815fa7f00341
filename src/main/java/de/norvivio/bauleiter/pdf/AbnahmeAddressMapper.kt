package de.norvivio.bauleiter.pdf

import de.norvivio.bauleiter.excel.Position
import de.norvivio.bauleiter.excel.Wohnung

/**
 * Bildet die Eingangsdaten auf die Felder des Abnahme-Dokuments ab.
 */
object AbnahmeAddressMapper {

    /**
     * "Musterstr 12, 12345 Musterstadt  #1" → "Musterstadt".
     * Logik: nach `,`, vor `#`, ohne führende Postleitzahl, trim.
     */
    fun locationSheetToOrt(sheetName: String): String =
        sheetName.substringAfter(",").trim().substringBefore("#").trim().trimStart { it.isDigit() }.trim()

    /**
     * Splittet den Straßenteil aus dem LocationSheet-Namen in (Straße, Hausnummer).
     *
     * Beispiele:
     *  - "Musterstr. 12, 12345 Musterstadt"    → ("Musterstr.", "12")
     *  - "Karl-Marx-Allee 5b, 12345 Berlin"    → ("Karl-Marx-Allee", "5b")
     *  - "An der Mauer 3/2, 12345 Berlin"      → ("An der Mauer", "3/2")
     *  - "Stadtweg, 12345 Berlin" (keine Hsnr) → ("Stadtweg", "")
     *  - "" (leerer Name)                       → ("", "")
     *
     * Strategie: nimm den String vor dem ersten Komma, splitte am letzten Whitespace.
     * Hat das letzte Token mindestens eine Ziffer → Hausnummer. Sonst → reine Straße,
     * Hausnummer leer. Vermeidet, bei Straßennamen ohne Hausnummer (z. B. "Am Markt")
     * das letzte Wort abzuschneiden.
     */
    fun locationSheetToStreetAndNumber(sheetName: String): Pair<String, String> {
        val firstPart = sheetName.substringBefore(",").trim()
        // Covers an empty name and names that start with a comma.
        if (firstPart.isBlank()) return "" to ""
        val lastSpace = firstPart.lastIndexOf(' ')
        // A single word without spaces, such as "Stadtweg", is taken as the whole street.
        if (lastSpace <= 0) return firstPart to ""
        // Only a plain space splits. With "Musterstr. 12 a" the tail "a" has no digit, so the
        // result is ("Musterstr. 12 a", "").
        val tail = firstPart.substring(lastSpace + 1).trim()
        val head = firstPart.substring(0, lastSpace).trim()
        return if (tail.any { it.isDigit() }) head to tail else firstPart to ""
    }

    /** "05:  EG" → "05". */
    fun wohnungToHouseNumber(wohnung: Wohnung): String {
        val raw = wohnung.nummerGeschoss
        val colon = raw.indexOf(':')
        // Without a colon the number is empty, while wohnungToFloor then returns the whole column.
        return if (colon >= 0) raw.substring(0, colon).trim() else ""
    }

    /** "05:  EG" → "EG"  (Fallback: gesamte Spalte). */
    fun wohnungToFloor(wohnung: Wohnung): String {
        val raw = wohnung.nummerGeschoss
        val colon = raw.indexOf(':')
        return if (colon >= 0) raw.substring(colon + 1).trim() else raw
    }

    /** "Erika, Muster" → "Erika". */
    fun wohnungToEntry(wohnung: Wohnung): String {
        val raw = wohnung.wohnungMieter
        val comma = raw.indexOf(',')
        // Without a comma the entry is empty.
        return if (comma >= 0) raw.substring(0, comma).trim() else ""
    }

    /**
     * "Herrn, Max Muster" → "Max Muster".
     * Mit Komma: `vorname` + Name nach dem Komma; sonst Mieter-Spalte + `vorname` + `nachname`.
     */
    fun wohnungToBewohnerName(wohnung: Wohnung): String {
        val raw = wohnung.wohnungMieter
        val comma = raw.indexOf(',')
        val nameFromMieter = if (comma >= 0) raw.substring(comma + 1).trim() else ""
        val vorname = wohnung.vorname.orEmpty().takeIf { it.isNotBlank() } ?: ""
        val nachname = wohnung.nachname.orEmpty().takeIf { it.isNotBlank() } ?: ""
        return when {
            // With a comma, nachname is ignored. For example, vorname "Anna" with "Herrn, Muster"
            // gives "Anna Muster".
            comma >= 0 -> listOfNotNull(vorname.takeIf { it.isNotBlank() }, nameFromMieter.takeIf { it.isNotBlank() })
                .joinToString(" ").trim().ifBlank { nameFromMieter }
            else -> listOfNotNull(
                wohnung.wohnungMieter.takeIf { it.isNotBlank() },
                vorname.takeIf { it.isNotBlank() },
                nachname.takeIf { it.isNotBlank() },
            ).joinToString(" ").trim().ifBlank { wohnung.wohnungMieter }
        }
    }

    /** "Waage/ Türe" + "Tep - E: 626mm, B: 747mm" → "Waage/ Türe Tep - E: 626mm, B: 747mm". */
    fun positionToTyp(position: Position): String {
        val typ = position.typ
        val beschreibung = position.beschreibung
        return listOfNotNull(
            typ.takeIf { it.isNotBlank() },
            beschreibung.takeIf { it.isNotBlank() },
        ).joinToString(" ").trim().ifBlank { position.typ }
    }

    /** "626 × 747". Fallback: leer. */
    fun positionToMasse(position: Position): String {
        val parts = listOfNotNull(
            position.innenBreite?.toInt()?.toString(),
            position.innenHoehe?.toInt()?.toString(),
        )
        // If only one dimension is present it stands alone with no separator, for example "626".
        return if (parts.isEmpty()) "" else parts.joinToString(" × ")
    }
}
