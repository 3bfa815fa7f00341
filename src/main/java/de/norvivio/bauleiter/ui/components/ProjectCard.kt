/*
 * Renders one project as a clickable summary card with a title row, a progress row and an action
 * row. Progress is derived once at the top from the optional upload stats, as the share of windows
 * with content out of all windows. That share drives both the bar and the whole-number percentage.
 * Shimmer placeholders replace the subtitle and the progress row only while stats load and none
 * exist yet, so stats that are already known stay visible during a reload. Open is wired to both
 * the card click and the primary button, while archive and remove only forward to their callbacks.
 */
package de.norvivio.bauleiter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.notifications.ProjectUploadStats
import de.norvivio.bauleiter.ui.theme.BauleiterColors

/**
 * Übersicht-Karte eines Projekts. Berechnet „x von y Fenstern dokumentiert" und
 * den Fortschritt aus den Aktivitäts-[stats][ProjectUploadStats].
 */
@Composable
fun BauleiterProjectCard(
    project: Project,
    stats: ProjectUploadStats?,
    isCloudSynced: Boolean,
    statsLoading: Boolean,
    onOpen: () -> Unit,
    onArchive: () -> Unit,
    onRemove: () -> Unit,
    canArchive: Boolean,
    modifier: Modifier = Modifier,
) {
    // Missing stats count as zero windows, so a null stats object renders like a project with
    // nothing to document yet.
    val total = stats?.totalWindows ?: 0
    val done = stats?.windowsWithContent ?: 0
    // The total > 0 guard avoids dividing by zero: 3 of 8 windows gives 0.375, and a project with
    // no windows gets 0.
    val fraction = if (total > 0) done.toFloat() / total else 0f
    // toInt truncates, so 0.375 shows as 37 and 199 of 200 (0.995) shows as 99, not 100; only a
    // fully documented project reaches 100.
    val pct = (fraction * 100).toInt()

    GlassCard(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onOpen() },
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
    ) {
        Column {
            // Kopf: Projektname + Sync-Pill
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The weight gives the title column whatever width the pill leaves, so a long
                // sheet name is ellipsized instead of pushing the pill off the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = project.sheetName,
                        color = BauleiterColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The placeholder shows only when loading and nothing is known yet; once stats
                    // exist they stay on screen even while statsLoading is true again.
                    if (statsLoading && stats == null) {
                        ShimmerLine(Modifier.fillMaxWidth(0.55f), height = 11.dp)
                    } else {
                        Text(
                            text = if (total > 0) {
                                tr("projectCard.windowsDocumented", done, total)
                            } else {
                                tr("projectCard.openToDocument")
                            },
                            color = BauleiterColors.textSecondary,
                            fontSize = 12.5.sp,
                        )
                    }
                }
                if (isCloudSynced) {
                    StatusPill(tr("projectCard.cloudSynced"), StatusPillTone.Success)
                } else {
                    StatusPill(tr("projectCard.localOnly"), StatusPillTone.Neutral)
                }
            }

            // Fortschrittsbalken + Prozentanzeige
            Spacer(Modifier.height(12.dp))
            // This uses the same condition as the subtitle placeholder, so both shimmers appear
            // and disappear together.
            if (statsLoading && stats == null) {
                ShimmerBlock(Modifier.fillMaxWidth(), 7.dp, 99.dp)
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight lets the bar fill the row minus the width of the percentage
                    // label.
                    BauleiterProgressBar(fraction = fraction, modifier = Modifier.weight(1f))
                    Text(
                        text = tr("projectCard.progressPercent", pct),
                        color = BauleiterColors.teal,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Aktions-Leiste, durch Hairline abgesetzt
            Spacer(Modifier.height(12.dp))
            // This one-dp box, filled with the hairline colour, acts as the divider between the
            // progress and action areas.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(BauleiterColors.borderHairline),
            )
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The button calls the same onOpen as the card's clickable, so both paths open the
                // project identically.
                PrimaryButton(
                    onClick = onOpen,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    // The icon is decorative; a null contentDescription leaves the label text as
                    // what accessibility services announce.
                    Icon(Icons.Filled.FolderOpen, contentDescription = null, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(5.dp))
                    Text(tr("projectCard.open"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // The weighted spacer pushes archive and remove to the trailing edge.
                Spacer(Modifier.weight(1f))
                TextButton(
                    onClick = onArchive,
                    enabled = canArchive,
                ) {
                    // When canArchive is false, the button is disabled and its label is also
                    // switched to the subtle colour so it reads as inactive.
                    Text(
                        tr("projectCard.archive"),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (canArchive) BauleiterColors.textSecondary else BauleiterColors.textSubtle,
                    )
                }
                // Remove has no enabled flag, so it is always clickable regardless of canArchive.
                TextButton(
                    onClick = onRemove,
                ) {
                    Text(tr("projectCard.remove"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
