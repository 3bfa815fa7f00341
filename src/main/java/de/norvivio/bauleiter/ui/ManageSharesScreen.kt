package de.norvivio.bauleiter.ui

import androidx.compose.runtime.Composable
import de.norvivio.bauleiter.firestore.ProjectShareSummary
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.components.StatusPillTone
import de.norvivio.bauleiter.util.currentTimeMillis

@Composable
private fun shareStatusLabel(status: ShareLinkStatus): String =
    when (status) {
        ShareLinkStatus.Active -> tr("manageShares.statusActive")
        ShareLinkStatus.Expired -> tr("manageShares.statusExpired")
        ShareLinkStatus.Revoked -> tr("manageShares.statusRevoked")
    }

// Revocation wins over expiry; a share without an expiry date never expires.
private fun shareStatus(
    share: ProjectShareSummary,
    now: Long = currentTimeMillis(),
): ShareLinkStatus =
    when {
        share.revoked -> ShareLinkStatus.Revoked
        // Strict comparison: with expiresAt = 1000, the share is still Active at now = 1000 and
        // Expired from 1001.
        share.expiresAt != null && now > share.expiresAt -> ShareLinkStatus.Expired
        else -> ShareLinkStatus.Active
    }

/**
 * With no else branch, a new ShareLinkStatus value fails to compile here and in shareStatusLabel
 * until it is mapped.
 */
private fun shareStatusTone(status: ShareLinkStatus): StatusPillTone =
    when (status) {
        ShareLinkStatus.Active -> StatusPillTone.Success
        ShareLinkStatus.Expired -> StatusPillTone.Warning
        ShareLinkStatus.Revoked -> StatusPillTone.Neutral
    }
