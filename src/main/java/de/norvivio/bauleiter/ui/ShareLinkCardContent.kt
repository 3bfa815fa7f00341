/*
 * Renders the body of one share-link card from a ProjectShareSummary and its precomputed
 * ShareLinkStatus. A weighted left column stacks the title row, an optional label and the detail
 * lines, and a right column holds the action buttons. The function keeps no state of its own: both
 * buttons hand their clicks straight to the caller's onRevoke and onDelete lambdas, so the caller
 * decides what revoking or deleting actually does.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.components.Eyebrow
import de.norvivio.bauleiter.ui.components.StatusPill
import de.norvivio.bauleiter.ui.theme.BauleiterColors

/**
 * One share link: recipient, status pill, details and the revoke/delete
 * actions. Revoke is only offered while the link is active. The card frame around it is
 * ShareLinkCard's GlassCard.
 */
@Composable
internal fun ShareLinkCardContent(
    share: ProjectShareSummary,
    status: ShareLinkStatus,
    onRevoke: () -> Unit,
    onDelete: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The weight lets the details column take all width left over after the action column
            // is measured, so long values squeeze the text rather than push the buttons off the
            // card.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A blank recipientLabel, including one that is only whitespace, falls back to
                    // the translated generic title, so the heading row never renders empty.
                    Text(
                        text = share.recipientLabel.ifBlank { tr("manageShares.linkFallbackTitle") },
                        color = BauleiterColors.teal,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.W700
                    )
                    // Both the pill's text and its tone come from the same status value, so they
                    // cannot disagree.
                    StatusPill(shareStatusLabel(status), shareStatusTone(status))
                }
                // The spacer sits inside the check so that no empty 4.dp gap appears when there is
                // no label.
                if (share.label.isNotBlank()) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = share.label,
                        color = BauleiterColors.textSecondary,
                        fontSize = 13.sp
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))
                Eyebrow(tr("manageShares.details"))
                // The value shown is the size of projectIds, not the projects themselves, so
                // duplicate ids in that list would each be counted.
                ShareDetailLine(
                    label = tr("manageShares.detailProjects"),
                    value = share.projectIds.size.toString()
                )
                if (share.recipientEmail.isNotBlank()) {
                    ShareDetailLine(
                        label = tr("manageShares.detailEmail"),
                        value = share.recipientEmail
                    )
                }
                ShareDetailLine(
                    label = tr("manageShares.detailCreated"),
                    value = formatDateFromMillis(share.createdAt)
                )
                // A null expiresAt is shown as the "never" text instead of a date.
                ShareDetailLine(
                    label = tr("manageShares.detailExpires"),
                    value = share.expiresAt?.let { formatDateFromMillis(it) }
                        ?: tr("share.expiryNever")
                )
                // The parts are added in a fixed order, photos then PDFs. With both flags true the
                // line reads something like "Photos, PDFs", and with both false the list is empty
                // and the whole line below is skipped.
                val contentParts = buildList {
                    if (share.includePhotos) add(tr("manageShares.includesPhotos"))
                    if (share.includePdfs) add(tr("manageShares.includesPdfs"))
                }
                if (contentParts.isNotEmpty()) {
                    ShareDetailLine(
                        label = tr("manageShares.detailIncludes"),
                        value = contentParts.joinToString(", ")
                    )
                }
            }

            Column(horizontalAlignment = Alignment.End) {
                if (status == ShareLinkStatus.Active) {
                    TextButton(onClick = onRevoke) {
                        Text(
                            tr("manageShares.revoke"),
                            color = BauleiterColors.amber,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.W500
                        )
                    }
                }
                // Delete sits outside the status check, so it is offered for every status,
                // including links that have already expired or been revoked.
                TextButton(onClick = onDelete) {
                    Text(
                        tr("common.delete"),
                        color = BauleiterColors.red,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.W500
                    )
                }
            }
        }
    }
}
