/*
 * Fills an HTML template for an acceptance report from one AbnahmeData value by rewriting a single
 * local string in sequence. Header fields, signature spans and signature containers are found by
 * their exact empty markup and filled with escaped text. Each table body is found by a regex
 * anchored on its header row, and its run of blank placeholder rows is swapped for generated rows.
 * The before/after pages are built as one block that replaces an empty placeholder div. A
 * placeholder whose markup differs in whitespace or attribute order is not found, so it stays
 * unfilled without any error.
 */
package de.norvivio.bauleiter.pdf

/**
 * Baut den finalen HTML-String für die Abnahme-PDF durch Ersetzen
 * der Platzhalter im Template.
 *
 * Vorgehensweise:
 * 1. Header-Felder ersetzen
 * 2. Tabellenzeilen für Zusatzarbeiten, Restarbeiten, Positionen hinzufügen
 * 3. Unterschriften (Text + Bild oder Linie)
 * 4. Vorher-Nachher-Seiten generieren und im Template platzieren
 */
fun buildAbnahmeHtml(
    template: String,
    data: AbnahmeData
): String {
    var html = template

    // ── Header ──────────────────────────────────────────────
    html = html.replace(
        """<div id="ort"></div>""",
        """<div id="ort">${data.ort.esc()}</div>"""
    )
    html = html.replace(
        """<div id="strasse"></div>""",
        """<div id="strasse">${data.strasse.esc()}</div>"""
    )
    html = html.replace(
        """<div id="mieter"></div>""",
        """<div id="mieter">${data.mieter.esc()}</div>"""
    )
    html = html.replace(
        """<div id="geschoss-lage"></div>""",
        """<div id="geschoss-lage">${data.geschossLage.esc()}</div>"""
    )
    html = html.replace(
        """<div id="datum"></div>""",
        """<div id="datum">${data.datum.esc()}</div>"""
    )
    // The placeholder already contains "Uhr", so the time goes in front of it: anfang "08:30"
    // becomes "08:30 Uhr".
    html = html.replace(
        """<div id="anfang">Uhr</div>""",
        """<div id="anfang">${data.anfang.esc()} Uhr</div>"""
    )

    // Checkbox "Keine Mängel" anhaken
    val checkContent = if (data.maengelfrei)
        """<div class="box" id="check-maengelfrei" style="text-align:center;font-size:15px;font-weight:700;line-height:24px;">${PDF_CHECK_MARK}</div>"""
    else
        """<div class="box" id="check-maengelfrei"></div>"""
    // When maengelfrei is false, checkContent equals the searched markup, so this replace changes
    // nothing.
    html = html.replace(
        """<div class="box" id="check-maengelfrei"></div>""",
        checkContent
    )

    // ── Zusatzarbeiten: nur die befüllten Zeilen einsetzen ──
    val zusatzRows = buildString {
        data.zusatzarbeiten.forEach { z ->
            val erledigtCell = if (z.erledigt)
                """<td style="text-align:center;font-weight:700;">${PDF_CHECK_MARK}</td>"""
            else
                """<td></td>"""
            appendLine("""<tr><td>${z.raum.esc()}</td><td>${z.art.esc()}</td><td>${z.zeit.esc()}</td>$erledigtCell</tr>""")
        }
    }
    // Group 1 captures the header cells through the closing tr, and group 2 captures one or more
    // blank four-cell rows. All of group 2 is dropped, so an empty zusatzarbeiten list leaves only
    // the header row.
    val zusatzTableRegex = Regex(
        """(<th style="width:20%;">Raum</th>\s*<th>Art der Zusatzarbeit</th>\s*<th style="width:19%;">Benötigte Zeit</th>\s*<th style="width:14%;">Erledigt</th>\s*</tr>)\s*((?:<tr><td></td><td></td><td></td><td></td></tr>\s*)+)"""
    )
    // With the lambda form, the returned text is inserted literally, so a "$" or a backslash in
    // user text is not read as a group reference.
    html = zusatzTableRegex.replace(html) { matchResult ->
        matchResult.groupValues[1] + "\n" + zusatzRows
    }

    // ── Restarbeiten: nur befüllte Zeilen ───────────────────
    val restarbeitenRows = buildString {
        data.restarbeiten.forEach { r ->
            appendLine("""<tr><td>${r.raum.esc()}</td><td>${r.beschreibung.esc()}</td></tr>""")
        }
    }
    // Same approach as the Zusatzarbeiten table, but it matches the two-column blank rows of the
    // Restarbeiten table.
    val restarbeitenTableRegex = Regex(
        """(<th style="width:20%;">Raum</th>\s*<th>Beschreibung</th>\s*</tr>)\s*((?:<tr><td></td><td></td></tr>\s*)+)"""
    )
    html = restarbeitenTableRegex.replace(html) { matchResult ->
        matchResult.groupValues[1] + "\n" + restarbeitenRows
    }

    // ── Positionen / Maßtabelle ─────────────────────────────
    val posRows = buildString {
        data.positionen.forEach { p ->
            appendLine("""<tr><td>${p.pos.esc()}</td><td>${p.raum.esc()}</td><td>${p.masse.esc()}</td><td>${p.bemerkungen.esc()}</td></tr>""")
        }
        // Leerzeilen auffüllen (bis 8 Zeilen gesamt)
        val emptyRows = (data.positionen.size until 8).joinToString("\n") {
            """<tr><td></td><td></td><td></td><td></td></tr>"""
        }
        append(emptyRows)
    }
    val posTableRegex = Regex(
        """(<th style="width:7%;">Pos\.</th>\s*<th[^>]*>Raum</th>\s*<th[^>]*>Maße</th>\s*<th>Bemerkungen</th>\s*</tr>)\s*((?:<tr><td></td><td></td><td></td><td></td></tr>\s*)+)"""
    )
    // joinToString leaves no trailing newline, so one is added after the rows here.
    html = posTableRegex.replace(html) { matchResult ->
        matchResult.groupValues[1] + "\n" + posRows + "\n"
    }

    // ── Unterschriften ──────────────────────────────────────
    val mieterFullName = "${data.mieterVorname.esc()} ${data.mieterNachname.esc()}".trim()
    html = html.replace(
        """<span id="datum-mieter"></span>""",
        """<span id="datum-mieter">${data.datum.esc()}</span>"""
    )
    html = html.replace(
        """<span id="name-mieter"></span>""",
        """<span id="name-mieter">$mieterFullName</span>"""
    )
    html = html.replace(
        """<span id="name-monteur"></span>""",
        """<span id="name-monteur">${data.monteurName.esc()}</span>"""
    )

    // Mieter-Unterschrift (Bild oder Linie)
    if (data.mieterSignatureBase64.isNotBlank()) {
        html = html.replace(
            """<div id="sig-mieter-container"><div class="line" id="sig-mieter-line"></div></div>""",
            """<div id="sig-mieter-container"><img class="sig-image" src="data:image/png;base64,${data.mieterSignatureBase64}"></div>"""
        )
    }

    // Monteur-Unterschrift (Bild oder Linie)
    if (data.monteurSignatureBase64.isNotBlank()) {
        html = html.replace(
            """<div id="sig-monteur-container"><div class="line" id="sig-monteur-line"></div></div>""",
            """<div id="sig-monteur-container"><img class="sig-image" src="data:image/png;base64,${data.monteurSignatureBase64}"></div>"""
        )
    }

    // ── Vorher-Nachher-Seiten ───────────────────────────────
    val fensterPagesHtml = buildString {
        data.fensterPages.forEach { fp ->
            append("""<div class="fenster-page">""")
            // The page heading reads as room and type joined by an en dash, for example "Küche –
            // Fenster".
            append("""<div class="fenster-header">${fp.raum.esc()} – ${fp.typ.esc()}</div>""")
            append("""<div class="fenster-images">""")
            append("""<div class="fenster-images-col"><div class="label">Vorher</div>""")
            // Each source string is placed into the src attribute as given, without escaping.
            fp.beforeImages.forEach { src ->
                append("""<img src="$src" alt="Vorher">""")
            }
            append("</div>")
            append("""<div class="fenster-images-col"><div class="label">Nachher</div>""")
            fp.afterImages.forEach { src ->
                append("""<img src="$src" alt="Nachher">""")
            }
            append("</div>")
            append("</div>")

            // Checkboxen
            append("""<div class="fenster-options">""")
            // Only checked options are listed, each with a filled box. Unchecked options do not
            // appear on the page at all.
            fp.checkedOptions.forEach { opt ->
                append("""<div class="checkline"><div class="box" style="text-align:center;font-size:14px;font-weight:700;line-height:24px;">${PDF_CHECK_MARK}</div><div>${opt.esc()}</div></div>""")
            }
            append("</div>")

            // Metadaten
            append("""<div class="fenster-meta">""")
            append("""<div><span class="label">Eigen Bemerkungen:</span> ${fp.eigenBemerkungen.esc()}</div>""")
            append("""<div><span class="label">Anfang:</span> ${fp.anfang.esc()} <span class="label">Ende:</span> ${fp.ende.esc()}</div>""")
            append("</div>")

            append("</div>")
        }
    }
    // With no fenster pages, the builder is empty, so the placeholder div is simply removed.
    html = html.replace(
        """<div id="fenster-pages"></div>""",
        fensterPagesHtml
    )

    return html
}

/** Einfache HTML-Escape-Funktion */
private fun String.esc(): String {
    // The ampersand must be replaced first. Otherwise the "&" inside the entities added by later
    // steps would be escaped again, so "<" would come out as "&amp;lt;".
    return this.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
}
