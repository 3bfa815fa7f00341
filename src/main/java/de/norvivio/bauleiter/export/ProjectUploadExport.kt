/*
 * Builds the contents of a photo and PDF export for selected apartments, producing ZIP entries (a
 * path plus a download URL or text) and index rows for an overview table. buildExportPackage walks
 * each selected Wohnung and matches its assignments to teams by e-mail. It resolves each
 * assignment's uploads through appointment ID variants, filters them by content kind and names the
 * files with the naming helpers. Two sets shared across the whole package keep each URL downloaded
 * once and each ZIP path unique. An info.txt is put at the front of each apartment's entries when
 * it has files, and fetchPhotosForWohnungen collects the same ID variants up front to fetch the
 * map of photos in one batch.
 */
package de.norvivio.bauleiter.export

import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.Position
import de.norvivio.bauleiter.excel.Wohnung
import de.norvivio.bauleiter.firestore.Team
import de.norvivio.bauleiter.firestore.WohnungPhotos
import de.norvivio.bauleiter.firestore.bulkAppointmentIdVariants
import de.norvivio.bauleiter.firestore.getWohnungPhotosBatch
import de.norvivio.bauleiter.ui.formatDateFromMillis
import de.norvivio.bauleiter.ui.formatTimeOrNotSet

import java.util.Locale

/** What to include in ZIP / index (subset of WohnungPhotos). */
private fun WohnungPhotos.forExport(kind: ExportContentKind): WohnungPhotos =
    copy(
        urlsBefore = if (kind.includeImages) urlsBefore else emptyList(),
        urlsAfter = if (kind.includeImages) urlsAfter else emptyList(),
        urlsPdfs = if (kind.includePdfs) urlsPdfs else emptyList(),
        fensterPhotos = if (kind.includeImages) fensterPhotos else emptyMap(),
    )

/** First token of wohnungMieter (e.g. "Links" from "Links Nachname"). */
fun wohnungLage(wohnungMieter: String): String =
    wohnungMieter.trim().substringBefore(' ').trim()

/**
 * Each backslash, slash, colon, star, question mark, double quote, angle bracket or pipe becomes
 * an underscore, so "A/B:C" gives "A_B_C". A name that is blank after trimming becomes "unnamed",
 * which callers such as fensterFolderName filter out again.
 */
fun sanitizePathSegment(name: String): String {
    val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
    return cleaned.ifBlank { "unnamed" }
}

/**
 * Drops any query string and keeps the last path segment, so ".../x/foto.jpg?t=1" gives
 * "foto.jpg". A URL ending in a slash yields the fallback.
 */
fun fileNameFromUrl(url: String, fallback: String): String {
    val path = url.substringBefore('?').substringAfterLast('/')
    return path.ifBlank { fallback }
}

/** Simple global PDF name: abnahme_0.pdf, abnahme_1.pdf, … */
fun exportPdfFileName(index: Int): String =
    "abnahme_$index.pdf"

/**
 * The whole sanitized stem is compared in lowercase, so "Mitte" or "Unnamed" is rejected, but
 * "Mitte Hans" passes.
 */
private val WEAK_MIETER_STEMS = setOf(
    "mitte", "bis", "uhr", "anfang", "datum", "mieter", "unnamed",
)

/**
 * Vorname + Nachname for PDF filenames; never use label junk like "Mitte,".
 */
fun mieterPdfStem(wohnung: Wohnung): String? {
    // Only non-empty trimmed parts are joined, so vorname " Anna " with a null nachname gives
    // "Anna".
    val fromFields = listOfNotNull(
        wohnung.vorname?.trim()?.takeIf { it.isNotEmpty() },
        wohnung.nachname?.trim()?.takeIf { it.isNotEmpty() },
    ).joinToString(" ").trim()
    // Used only when both name fields are missing. Commas at either end are stripped first, so
    // "Mitte," becomes "Mitte" and is then rejected by WEAK_MIETER_STEMS.
    val raw = fromFields.ifBlank {
        wohnungMieterLabel(wohnung).trim().trim(',').trim().let { label ->
            // "Mitte, NACHNAME" → NACHNAME
            val afterComma = label.substringAfter(',').trim()
            // substringAfter returns the whole label when there is no comma, so a label without a
            // comma is kept unchanged.
            if (afterComma.isNotBlank()) afterComma else label
        }
    }
    val sanitized = sanitizePathSegment(raw)
    // A null result makes exportPdfZipFileName fall back to "abnahme".
    if (sanitized.isBlank() || sanitized.lowercase(Locale.ROOT) in WEAK_MIETER_STEMS) {
        return null
    }
    return sanitized
}

/**
 * Zip-friendly PDF name from tenant data; repeats append _2, _3, …
 */
fun exportPdfZipFileName(
    wohnung: Wohnung,
    teamLabel: String,
    index: Int,
    includeTeamInName: Boolean,
): String {
    // Example: stem "Anna Schulz" with team "Team A/B" and the team included gives "Anna
    // Schulz_Team A_B". Index 0 then yields "Anna Schulz_Team A_B.pdf" and index 1 yields
    // "..._2.pdf".
    val base = mieterPdfStem(wohnung) ?: "abnahme"
    val baseStem = if (includeTeamInName) {
        val t = sanitizePathSegment(teamLabel).ifBlank { "team" }
        "${base}_$t"
    } else base
    // index is the PDF's position in the upload list, so a PDF skipped as a duplicate URL leaves a
    // gap in the suffixes.
    val stem = if (index == 0) baseStem else "${baseStem}_${index + 1}"
    return "$stem.pdf"
}

/** Ensures no two ZIP paths collide. */
fun uniqueZipPath(used: MutableSet<String>, desired: String): String {
    // add returns true only for a new path, so the desired path is reserved and returned in one
    // step. Every other return below also reserves its candidate in the set.
    if (used.add(desired)) return desired
    val slash = desired.lastIndexOf('/')
    val dir = if (slash >= 0) desired.substring(0, slash + 1) else ""
    val file = if (slash >= 0) desired.substring(slash + 1) else desired
    // The condition dot > 0 treats a leading dot as part of the stem, so ".txt" gets no extension
    // and becomes ".txt_2".
    val dot = file.lastIndexOf('.')
    val stem = if (dot > 0) file.substring(0, dot) else file
    val ext = if (dot > 0) file.substring(dot) else ""
    // Example: with "W/pdfs/a.pdf" taken, the next candidate is "W/pdfs/a_2.pdf", then "a_3.pdf",
    // and so on. The loop ends because the set is finite.
    var n = 2
    while (true) {
        val candidate = "$dir${stem}_$n$ext"
        if (used.add(candidate)) return candidate
        n++
    }
}

/**
 * index comes from the photo's position in its upload list, for example "before_0.jpg", and
 * clashes are resolved later by uniqueZipPath.
 */
fun exportPhotoFileName(kind: String, index: Int): String =
    "${kind}_${index}.jpg"

/**
 * Uses wohnungMieter when it is not blank. Otherwise it joins the non-null anrede, vorname and
 * nachname, and if that is blank too it returns "Mieter".
 */
fun wohnungMieterLabel(wohnung: Wohnung): String =
    wohnung.wohnungMieter.takeIf { it.isNotBlank() }
        ?: listOfNotNull(wohnung.anrede, wohnung.vorname, wohnung.nachname)
            .joinToString(" ")
            .trim()
            .ifBlank { "Mieter" }

fun wohnungFolderName(wohnung: Wohnung): String =
    "Wohnung_${wohnung.id}"

/**
 * Whole numbers lose their ".0", so 120.0 gives "120" while 120.5 stays "120.5".
 */
private fun formatDimension(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

/**
 * Both sizes give "120x156", a width alone gives "120b", and a height alone gives "156h".
 */
private fun formatMasse(pos: Position): String {
    val b = pos.innenBreite
    val h = pos.innenHoehe
    return when {
        b != null && h != null -> "${formatDimension(b)}x${formatDimension(h)}"
        b != null -> "${formatDimension(b)}b"
        h != null -> "${formatDimension(h)}h"
        else -> ""
    }
}

/** e.g. "Dreh+120x156" */
private fun formatTypMasse(pos: Position): String {
    // Joins typ and sizes with "+", for example "Dreh" and "120x156" give "Dreh+120x156". Either
    // one alone is returned unchanged.
    val typ = pos.typ.trim()
    val masse = formatMasse(pos)
    return when {
        typ.isNotEmpty() && masse.isNotEmpty() -> "$typ+$masse"
        typ.isNotEmpty() -> typ
        masse.isNotEmpty() -> masse
        else -> ""
    }
}

/** e.g. "Links_Nachname_Essen_Dreh+120x156" */
fun fensterFolderName(wohnung: Wohnung, pos: Position): String {
    // Without a nachname, the label's text after the first space is used, so "Links Schulz" gives
    // "Schulz". A label without a space is returned whole.
    val nachname = wohnung.nachname?.trim().orEmpty().ifBlank {
        wohnungMieterLabel(wohnung).substringAfter(' ').trim()
    }
    // Blank segments, and segments that sanitize to "unnamed", are dropped so that missing parts
    // leave no empty "__" gaps.
    val segments = listOf(
        wohnungLage(wohnung.wohnungMieter),
        nachname,
        pos.raum.trim(),
        formatTypMasse(pos),
    ).map { sanitizePathSegment(it) }
        .filter { it.isNotBlank() && it != "unnamed" }
    // When every segment is dropped, the position id gives the name, for example "fenster_17".
    val base = segments.joinToString("_").ifBlank { "fenster_${pos.id}" }
    // The name is capped at 120 characters to keep ZIP paths short.
    return sanitizePathSegment(base).take(120)
}

fun fensterFolderNameFallback(posId: String): String =
    sanitizePathSegment("fenster_$posId")

/**
 * Resolves photos for an assignment, trying ID variants; a variant with uploads is preferred.
 */
private fun resolvePhotos(
    projectId: Long,
    assignment: AppointmentAssignment,
    team: Team,
    photosById: Map<String, WohnungPhotos>,
): WohnungPhotos? {
    // The candidate IDs come from bulkAppointmentIdVariants in its order, and
    // fetchPhotosForWohnungen uses the same call.
    val variants = bulkAppointmentIdVariants(
        projectId = projectId,
        team = team,
        wohnungId = assignment.wohnungId,
        dateMillis = assignment.dateMillis,
    )
    variants.firstNotNullOfOrNull { id ->
        photosById[id]?.takeIf { it.hasAny }
    }?.let { return it }
    return variants.firstNotNullOfOrNull { photosById[it] }
}

/** Date plus start time, or only the date when no start time is set. */
private fun formatTermin(assignment: AppointmentAssignment): String {
    val date = formatDateFromMillis(assignment.dateMillis)
    val start = formatTimeOrNotSet(assignment.startHour, assignment.startMinute)
    // This depends on formatTimeOrNotSet returning exactly "Not set yet" for a missing start time.
    // Any other text would be appended as if it were a time.
    return if (start == "Not set yet") date else "$date $start"
}

/**
 * Fills only the tenant columns. The per-row columns start empty, zero or null and are filled by
 * copy for each index row.
 */
private fun tenantFields(wohnung: Wohnung, projectSheetName: String): ExportIndexRow =
    ExportIndexRow(
        projectSheetName,
        wohnung.nummerGeschoss,
        wohnung.nachWohnung,
        wohnungLage(wohnung.wohnungMieter),
        wohnung.nachname ?: "",
        wohnung.vorname ?: "",
        wohnung.typTelefon ?: "",
        "",
        "",
        "",
        "",
        0,
        0,
        null,
        null,
        emptyList(),
    )

fun buildExportPackage(
    projectSheetName: String,
    projectId: Long,
    wohnungen: List<Wohnung>,
    wohnungIds: Set<Long>,
    assignments: List<AppointmentAssignment>,
    teams: List<Team>,
    positionen: List<Position>,
    photosById: Map<String, WohnungPhotos>,
    includeTeamInFileNames: Boolean = false,
    contentKind: ExportContentKind = ExportContentKind.All,
): ExportPackage {
    // An empty selection returns an empty package without looking at any other input.
    if (wohnungIds.isEmpty()) return ExportPackage(emptyList(), emptyList())

    val entries = mutableListOf<ExportFileEntry>()
    val indexRows = mutableListOf<ExportIndexRow>()
    // Shared by every apartment and assignment, so a URL found under several ID variants or
    // appointments is downloaded and counted only at its first occurrence.
    val seenUrls = mutableSetOf<String>()
    // Reserves every ZIP path in the package, info.txt files included, so no two entries share a
    // path.
    val usedZipPaths = mutableSetOf<String>()

    // Returns the path actually used, so PDF index rows point at the final, possibly suffixed
    // name.
    fun addDownload(target: MutableList<ExportFileEntry>, path: String, url: String): String {
        val final = uniqueZipPath(usedZipPaths, path)
        target.add(ExportFileEntry(zipPath = final, downloadUrl = url))
        return final
    }

    // Entries follow the iteration order of wohnungIds, and IDs with no matching Wohnung are
    // skipped.
    wohnungIds.forEach { wohnungId ->
        val wohnung = wohnungen.find { it.id == wohnungId } ?: return@forEach
        val folder = wohnungFolderName(wohnung)
        val wohnungAssignments = assignments.filter { it.wohnungId == wohnungId }
        val wohnungPositionen = positionen.filter { it.wohnungId == wohnungId }
        // Entries are buffered per apartment and only added to the package when hasFiles is set.
        val wohnungEntries = mutableListOf<ExportFileEntry>()
        var hasFiles = false
        // Window folder names are deduplicated only within one apartment, while full paths stay
        // unique through usedZipPaths.
        val usedFensterFolders = mutableSetOf<String>()

        val tenantBase = tenantFields(wohnung, projectSheetName)

        wohnungAssignments.forEach { assignment ->
            val team = teams.find { it.email.equals(assignment.teamEmail, ignoreCase = true) }
                ?: return@forEach
            // Assignments whose team e-mail matches no team (ignoring case), or that have no photo
            // record, produce nothing.
            val unfilteredPhotos = resolvePhotos(projectId, assignment, team, photosById) ?: return@forEach
            // Filtering happens before the hasAny check, so with a PDF-only kind an assignment
            // that has only images is skipped entirely.
            val photos = unfilteredPhotos.forExport(contentKind)
            if (!photos.hasAny) return@forEach

            val termin = formatTermin(assignment)
            val teamLabel = assignment.teamName.ifBlank { team.displayName }

            val pdfZipPaths = mutableListOf<String>()
            // Duplicate PDF URLs are skipped and produce neither an entry nor a path in
            // pdfZipPaths.
            photos.urlsPdfs.forEachIndexed { idx, url ->
                if (!seenUrls.add(url)) return@forEachIndexed
                hasFiles = true
                val name = exportPdfZipFileName(
                    wohnung = wohnung,
                    teamLabel = teamLabel,
                    index = idx,
                    includeTeamInName = includeTeamInFileNames,
                )
                val zipPath = addDownload(wohnungEntries, "$folder/pdfs/$name", url)
                pdfZipPaths.add(zipPath)
            }

            if (photos.fensterPhotos.isNotEmpty()) {
                // Positions of this Wohnung first, then uploaded IDs without a known position.
                val orderedPosIds = wohnungPositionen.map { it.id.toString() } +
                    photos.fensterPhotos.keys.filterNot { pid ->
                        wohnungPositionen.any { it.id.toString() == pid }
                    }
                // Positions of this Wohnung that have no uploads are skipped at the next two
                // checks.
                orderedPosIds.forEach posLoop@{ posId ->
                    val posPhotos = photos.fensterPhotos[posId] ?: return@posLoop
                    if (!posPhotos.hasAny) return@posLoop
                    val pos = wohnungPositionen.find { it.id.toString() == posId }
                    // Identical windows, for example two of the same size in the same room, get
                    // "_2", "_3" and so on after the base name.
                    val fensterFolder = if (pos != null) {
                        val base = if (includeTeamInFileNames) {
                            sanitizePathSegment("${fensterFolderName(wohnung, pos)}_$teamLabel")
                        } else {
                            fensterFolderName(wohnung, pos)
                        }
                        var candidate = base
                        var n = 2
                        while (candidate in usedFensterFolders) {
                            candidate = sanitizePathSegment("${base}_$n")
                            n++
                        }
                        usedFensterFolders.add(candidate)
                        candidate
                    } else {
                        // Uploads for an unknown position go into "fenster_<id>", with the team
                        // label appended when team names are included.
                        val f = if (includeTeamInFileNames) {
                            sanitizePathSegment("${fensterFolderNameFallback(posId)}_$teamLabel")
                        } else {
                            fensterFolderNameFallback(posId)
                        }
                        usedFensterFolders.add(f)
                        f
                    }

                    // The counts and previews cover only URLs not already seen, so a window made
                    // up only of duplicate uploads still gets a row with zero counts.
                    var beforeCount = 0
                    var afterCount = 0
                    var previewBefore: String? = null
                    var previewAfter: String? = null

                    posPhotos.urlsBefore.forEachIndexed { idx, url ->
                        if (seenUrls.add(url)) {
                            hasFiles = true
                            beforeCount++
                            if (previewBefore == null) previewBefore = url
                            addDownload(wohnungEntries, "$folder/$fensterFolder/before/${exportPhotoFileName("before", idx)}", url)
                        }
                    }
                    posPhotos.urlsAfter.forEachIndexed { idx, url ->
                        if (seenUrls.add(url)) {
                            hasFiles = true
                            afterCount++
                            if (previewAfter == null) previewAfter = url
                            addDownload(wohnungEntries, "$folder/$fensterFolder/after/${exportPhotoFileName("after", idx)}", url)
                        }
                    }

                    val fensterRaum = pos?.raum?.takeIf { it.isNotBlank() } ?: "Fenster $posId"
                    val fensterDetails = pos?.beschreibung ?: ""

                    // One index row per window with uploads, and every row of the same assignment
                    // carries that assignment's full PDF list.
                    indexRows.add(
                        tenantBase.copy(
                            zimmer = fensterRaum,
                            fensterBeschreibung = fensterDetails,
                            termin = termin,
                            team = teamLabel,
                            beforeCount = beforeCount,
                            afterCount = afterCount,
                            beforeThumbnailUrl = previewBefore,
                            afterThumbnailUrl = previewAfter,
                            pdfPaths = pdfZipPaths.toList(),
                        ),
                    )
                }
            } else {
                // Legacy flat before/after when no fensterPhotos
                if (photos.urlsBefore.isEmpty() && photos.urlsAfter.isEmpty()) {
                    // Without legacy photos, an assignment that only has PDFs still gets one
                    // "(PDF)" row.
                    if (pdfZipPaths.isNotEmpty()) {
                        indexRows.add(
                            tenantBase.copy(
                                zimmer = "(PDF)",
                                fensterBeschreibung = "Abnahmeprotokoll",
                                termin = termin,
                                team = teamLabel,
                                pdfPaths = pdfZipPaths.toList(),
                            ),
                        )
                    }
                    // Moves on to the next assignment, because no flat photos exist to export.
                    return@forEach
                }
                var beforeCount = 0
                var afterCount = 0
                var previewBefore: String? = null
                var previewAfter: String? = null
                photos.urlsBefore.forEachIndexed { idx, url ->
                    if (seenUrls.add(url)) {
                        hasFiles = true
                        beforeCount++
                        if (previewBefore == null) previewBefore = url
                        // With team names included, each team gets its own before/after subfolder
                        // so that the same index numbers do not clash.
                        val sub = if (includeTeamInFileNames) "$folder/${sanitizePathSegment(teamLabel)}/before" else "$folder/before"
                        addDownload(wohnungEntries, "$sub/${exportPhotoFileName("before", idx)}", url)
                    }
                }
                photos.urlsAfter.forEachIndexed { idx, url ->
                    if (seenUrls.add(url)) {
                        hasFiles = true
                        afterCount++
                        if (previewAfter == null) previewAfter = url
                        val sub = if (includeTeamInFileNames) "$folder/${sanitizePathSegment(teamLabel)}/after" else "$folder/after"
                        addDownload(wohnungEntries, "$sub/${exportPhotoFileName("after", idx)}", url)
                    }
                }
                // Legacy uploads produce a single "(Gesamt)" row per assignment.
                indexRows.add(
                    tenantBase.copy(
                        zimmer = "(Gesamt)",
                        fensterBeschreibung = "Legacy uploads",
                        termin = termin,
                        team = teamLabel,
                        beforeCount = beforeCount,
                        afterCount = afterCount,
                        beforeThumbnailUrl = previewBefore,
                        afterThumbnailUrl = previewAfter,
                        pdfPaths = pdfZipPaths.toList(),
                    ),
                )
            }
        }
        if (hasFiles) {
            // Inserted at index 0 so that info.txt is the first entry of each apartment, with its
            // path reserved like every other entry.
            val infoPath = uniqueZipPath(usedZipPaths, "$folder/info.txt")
            wohnungEntries.add(
                0,
                ExportFileEntry(
                    zipPath = infoPath,
                    textContent = buildWohnungInfoText(
                        wohnung = wohnung,
                        assignments = wohnungAssignments,
                        positionen = wohnungPositionen,
                        teams = teams,
                        photosById = photosById,
                        projectId = projectId,
                    ),
                ),
            )
            entries.addAll(wohnungEntries)
        }
    }
    return ExportPackage(entries, indexRows)
}

/** ZIP entries only. */
fun buildExportEntries(
    projectSheetName: String,
    projectId: Long,
    wohnungen: List<Wohnung>,
    wohnungIds: Set<Long>,
    assignments: List<AppointmentAssignment>,
    teams: List<Team>,
    positionen: List<Position>,
    photosById: Map<String, WohnungPhotos>,
    includeTeamInFileNames: Boolean = false,
    contentKind: ExportContentKind = ExportContentKind.All,
): List<ExportFileEntry> =
    buildExportPackage(
        projectSheetName,
        projectId,
        wohnungen,
        wohnungIds,
        assignments,
        teams,
        positionen,
        photosById,
        includeTeamInFileNames,
        contentKind,
    ).entries

/**
 * Lists every assignment, including ones without a matching team. Photos are resolved again here
 * without the content filter or seenUrls, so the counts are raw totals rather than what was
 * exported.
 */
private fun buildWohnungInfoText(
    wohnung: Wohnung,
    assignments: List<AppointmentAssignment>,
    positionen: List<Position>,
    teams: List<Team>,
    photosById: Map<String, WohnungPhotos>,
    projectId: Long,
): String = buildString {
    appendLine("=== Wohnung ===")
    appendLine("Mieter: ${wohnungMieterLabel(wohnung)}")
    appendLine("Nach Wohnung: ${wohnung.nachWohnung}")
    appendLine("Nummer / Geschoss: ${wohnung.nummerGeschoss}")
    appendLine("Wohnung Mieter (Excel): ${wohnung.wohnungMieter}")
    wohnung.anrede?.takeIf { it.isNotBlank() }?.let { appendLine("Anrede: $it") }
    wohnung.vorname?.takeIf { it.isNotBlank() }?.let { appendLine("Vorname: $it") }
    wohnung.nachname?.takeIf { it.isNotBlank() }?.let { appendLine("Nachname: $it") }
    wohnung.typTelefon?.takeIf { it.isNotBlank() }?.let { appendLine("Telefon: $it") }
    appendLine("")
    appendLine("=== Fenster (${positionen.size}) ===")
    if (positionen.isEmpty()) {
        appendLine("(none)")
    } else {
        positionen.forEach { pos ->
            appendLine("- ${positionSummary(pos)} (ID ${pos.id})")
        }
    }
    appendLine("")
    appendLine("=== Termine / uploads ===")
    if (assignments.isEmpty()) {
        appendLine("(no appointments)")
    } else {
        assignments.forEach { assignment ->
            val team = teams.find { it.email.equals(assignment.teamEmail, ignoreCase = true) }
            // With no matching team no photos are resolved, and the assignment is reported with
            // "Uploads: none".
            val photos = team?.let { resolvePhotos(projectId, assignment, it, photosById) }
            // The label falls back from the assignment's team name to the team's display name, and
            // then to the raw e-mail.
            val teamLabel = assignment.teamName.ifBlank { team?.displayName ?: assignment.teamEmail }
            appendLine("Team: $teamLabel")
            appendLine("  E-Mail: ${assignment.teamEmail}")
            appendLine("  Datum: ${formatDateFromMillis(assignment.dateMillis)}")
            appendLine("  Start: ${formatTimeOrNotSet(assignment.startHour, assignment.startMinute)}")
            appendLine("  Ende: ${formatTimeOrNotSet(assignment.endHour, assignment.endMinute)}")
            if (photos != null && photos.hasAny) {
                // Counts windows whose uploads have content, not the number of photos.
                val fensterUploads = photos.fensterPhotos.values.count { it.hasAny }
                appendLine("  Fenster mit Fotos: $fensterUploads")
                appendLine("  PDFs: ${photos.urlsPdfs.size}")
                appendLine("  Legacy before/after: ${photos.urlsBefore.size} / ${photos.urlsAfter.size}")
            } else {
                appendLine("  Uploads: none")
            }
            appendLine("")
        }
    }
    appendLine("Ordnerinhalt:")
    // Static legend for the folder layout that buildExportPackage produces.
    appendLine("  <lage>_<nachname>_<zimmer>_<typ+maße>/before|after/ — Fotos pro Fenster")
    appendLine("  before/ | after/ — Legacy-Fotos")
    appendLine("  pdfs/ — Abnahmeprotokolle (PDF)")
}

/**
 * Joins the non-blank room, description and type with " — ", and falls back to "Fenster <id>" when
 * all three are blank.
 */
private fun positionSummary(pos: Position): String =
    listOfNotNull(
        pos.raum.takeIf { it.isNotBlank() },
        pos.beschreibung.takeIf { it.isNotBlank() },
        pos.typ.takeIf { it.isNotBlank() },
    ).joinToString(" — ").ifBlank { "Fenster ${pos.id}" }

suspend fun fetchPhotosForWohnungen(
    projectId: Long,
    wohnungIds: Set<Long>,
    assignments: List<AppointmentAssignment>,
    teams: List<Team>,
    idToken: String,
): Result<Map<String, WohnungPhotos>> {
    // An empty selection returns an empty map without a network call.
    if (wohnungIds.isEmpty()) return Result.success(emptyMap())
    val appointmentIds = mutableSetOf<String>()
    assignments
        .filter { it.wohnungId in wohnungIds }
        .forEach { assignment ->
            val team = teams.find { it.email.equals(assignment.teamEmail, ignoreCase = true) }
                ?: return@forEach
            // All ID variants are collected so that resolvePhotos can later choose among whichever
            // of them have uploads.
            appointmentIds.addAll(
                bulkAppointmentIdVariants(
                    projectId = projectId,
                    team = team,
                    wohnungId = assignment.wohnungId,
                    dateMillis = assignment.dateMillis,
                ),
            )
        }
    // Also returns early when no assignment of the selected apartments matched a team.
    if (appointmentIds.isEmpty()) return Result.success(emptyMap())
    // One batch request for all IDs, whose success or failure is passed back through the Result.
    return getWohnungPhotosBatch(appointmentIds.toList(), idToken)
}
