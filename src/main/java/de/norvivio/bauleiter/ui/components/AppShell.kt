/*
 * Builds the signed-in app frame: a fixed-width sidebar on the left, and a column with a top bar
 * above the page body on the right. ShellDestination names each page, and title() maps it to a
 * translated header string. AppShell passes the active destination down: the sidebar uses it to
 * pick the highlighted row, and the top bar uses it for the title. Sidebar clicks reach the
 * caller's onNavigate only through a wrapper that checks canNavigate on every click. The sync and
 * sign-out footer actions and the sync dot are not affected by canNavigate.
 */
package de.norvivio.bauleiter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.ui.theme.bauleiterSidebarBrush

/** The sidebar nav destinations the shell can render headers for. */
internal enum class ShellDestination {
    Home,
    Projects,
    Shares,
    Teams,
    Archive,
    /**
     * Import and CompanySetup have no sidebar row of their own. Import highlights the Projects
     * row, while CompanySetup highlights none; both still get their own header through title().
     */
    Import,
    Settings,
    CompanySetup,
}

@Composable
internal fun ShellDestination.title(): String =
    when (this) {
        ShellDestination.Home -> tr("nav.home")
        ShellDestination.Projects -> tr("nav.projects")
        ShellDestination.Shares -> tr("nav.shareLinks")
        ShellDestination.Teams -> tr("nav.teams")
        ShellDestination.Archive -> tr("nav.archive")
        ShellDestination.Import -> tr("nav.importData")
        ShellDestination.Settings -> tr("nav.settings")
        ShellDestination.CompanySetup -> tr("nav.company")
    }

/**
 * The authenticated app frame: a colored sidebar on the left, a top bar (page title
 * + sync status) at the top of the content area, and the page [body] filling the
 * remaining space. While [canNavigate] is false the sidebar's page entries do nothing.
 */
@Composable
internal fun AppShell(
    active: ShellDestination,
    workspaceName: String?,
    userEmail: String?,
    allSynced: Boolean = true,
    onNavigate: (ShellDestination) -> Unit,
    onSyncFromCloud: () -> Unit,
    onSignOut: () -> Unit,
    canNavigate: Boolean = true,
    body: @Composable () -> Unit,
) {
    // The sidebar keeps its fixed 240dp width, and the inner Column's fillMaxSize takes whatever
    // width is left.
    Row(modifier = Modifier.fillMaxSize().background(BauleiterColors.background)) {
        // The lambda reads canNavigate when a row is clicked, not when the shell is built. With
        // canNavigate false, tapping Teams does nothing, but the sync and sign-out rows still call
        // their callbacks because they are passed through unwrapped.
        Sidebar(
            active = active,
            workspaceName = workspaceName,
            onNavigate = { if (canNavigate) onNavigate(it) },
            onSyncFromCloud = onSyncFromCloud,
            onSignOut = onSignOut,
        )
        Column(modifier = Modifier.fillMaxSize()) {
            // The title comes from active itself, not from the highlighted row. On Import the
            // header reads the import title while the sidebar shows Projects as selected.
            TopBar(title = active.title(), userEmail = userEmail, allSynced = allSynced)
            // The Box gives body the full remaining size; body's children stack from the top-start
            // corner.
            Box(modifier = Modifier.fillMaxSize()) { body() }
        }
    }
}

@Composable
private fun Sidebar(
    active: ShellDestination,
    workspaceName: String?,
    onNavigate: (ShellDestination) -> Unit,
    onSyncFromCloud: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Padding is applied after background, so the sidebar brush also fills the 14dp and 18dp
    // padding area.
    Column(
        modifier =
            Modifier
                .fillMaxHeight()
                .width(240.dp)
                .background(bauleiterSidebarBrush)
                .padding(horizontal = 14.dp, vertical = 18.dp),
    ) {
        Row(
            modifier = Modifier.padding(start = 6.dp, top = 4.dp, bottom = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandMark(size = 38, iconSize = 10, BauleiterColors.orange)
            Spacer(Modifier.width(11.dp))
            Column {
                Text(tr("brandName"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Text(tr("brandByline"), color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
        }
        // App pages — each wired to a destination.
        SidebarItem(icon = Icons.Filled.Home,
            label = tr("nav.home"),
            selected = active == ShellDestination.Home,
            onClick = { onNavigate(ShellDestination.Home) })
        // Two destinations map to this row, so it stays lit while the Import page is shown.
        SidebarItem(icon = Icons.Filled.Place,
            label = tr("nav.projects"),
            selected = active == ShellDestination.Projects || active == ShellDestination.Import,
            onClick = { onNavigate(ShellDestination.Projects) })
        SidebarItem(icon = Icons.Filled.Share,
            label = tr("nav.shareLinks"),
            selected = active == ShellDestination.Shares,
            onClick = { onNavigate(ShellDestination.Shares) })
        SidebarItem(icon = Icons.Filled.Person,
            label = tr("nav.teams"),
            selected = active == ShellDestination.Teams,
            onClick = { onNavigate(ShellDestination.Teams) })
        SidebarItem(icon = Icons.Filled.List,
            label = tr("nav.archive"),
            selected = active == ShellDestination.Archive,
            onClick = { onNavigate(ShellDestination.Archive) })
        SidebarItem(icon = Icons.Filled.Settings,
            label = tr("nav.settings"),
            selected = active == ShellDestination.Settings,
            onClick = { onNavigate(ShellDestination.Settings) })
        // Spacer absorbs free height, pushing the workspace card + footer to the bottom.
        Spacer(Modifier.weight(1f))
        // A null, empty or whitespace-only name hides the card. Because the 10dp spacer is inside
        // the same branch, no gap is left above the footer. isNullOrBlank also lets the compiler
        // smart-cast workspaceName to a non-null String on the Text below.
        if (!workspaceName.isNullOrBlank()) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.08f))
                        .padding(12.dp),
            ) {
                Column {
                    Text(tr("sidebarWorkspace"), color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                    Spacer(Modifier.height(3.dp))
                    Text(workspaceName, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        // The footer rows sit below the weighted spacer, so they stay pinned to the bottom
        // whatever the number of items above.
        SidebarFooterItem(Icons.Filled.Refresh, tr("sidebarSyncFromCloud"), onSyncFromCloud)
        SidebarFooterItem(Icons.Filled.ExitToApp, tr("sidebarSignOut"), onSignOut)
    }
}

/** White-tinted active row with an orange left edge and white label. */
@Composable
private fun SidebarItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Unselected rows dim the label and icon to 66% white and have no tint; the selected row uses
    // full white on a 13% white fill.
    val fg = if (selected) Color.White else Color.White.copy(alpha = 0.66f)
    val bg = if (selected) Color.White.copy(alpha = 0.13f) else Color.Transparent
    // Modifier order matters here. The 1.5dp outer padding comes before clip and clickable, so the
    // gap between rows is neither tinted nor clickable. Clipping before background and clickable
    // rounds both the fill and the ripple on the right corners only. The inner padding comes after
    // clickable, so the whole padded row is the tap target.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 1.5.dp)
                .clip(RoundedCornerShape(topEnd = 10.dp, bottomEnd = 10.dp))
                .background(bg)
                .clickable(onClick = onClick)
                .padding(start = 11.dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 3dp orange bar plus a 9dp spacer adds up to 12dp, the same as the unselected spacer.
        // This keeps icons and labels aligned whether or not a row is selected.
        if (selected) {
            Box(Modifier.width(3.dp).height(20.dp).background(BauleiterColors.orange))
            Spacer(Modifier.width(9.dp))
        } else {
            Spacer(Modifier.width(12.dp))
        }
        // The label doubles as the icon's content description, so the icon and text describe the
        // same entry.
        Icon(icon, contentDescription = label, modifier = Modifier.size(20.dp), tint = fg)
        Spacer(Modifier.width(12.dp))
        Text(label, color = fg, fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium)
    }
}

@Composable
private fun SidebarFooterItem(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    // Footer rows have no background. The clip only rounds the click ripple to 9dp corners.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.7f))
        Spacer(Modifier.width(11.dp))
        Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun TopBar(
    title: String,
    userEmail: String?,
    allSynced: Boolean,
) {
    // A Box is used instead of a Column so the 1dp divider below can be aligned to the bottom edge
    // on top of the row.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(62.dp)
                .background(BauleiterColors.background.copy(alpha = 0.95f)),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = BauleiterColors.teal, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // SpaceBetween pushes the title to the left and this group to the right, with 18dp
            // between the sync status and the user block.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A 99dp corner radius on a 7dp box draws a full circle. The dot is green when
                    // allSynced and orange when changes are pending, and it is paired with the
                    // matching text.
                    Box(
                        Modifier.size(7.dp).clip(RoundedCornerShape(99.dp))
                            .background(if (allSynced) BauleiterColors.success else BauleiterColors.orange),
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(
                        if (allSynced) tr("topBarAllSynced") else tr("topBarPendingChanges"),
                        color = BauleiterColors.teal, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null email is passed on as an empty string. The avatar and its 9dp spacer
                    // always render, but the email text is drawn only when it is not blank.
                    InitialAvatar(userEmail.orEmpty(), size = 30)
                    Spacer(Modifier.width(9.dp))
                    if (!userEmail.isNullOrBlank()) {
                        Text(userEmail, color = BauleiterColors.textSecondary, fontSize = 13.sp)
                    }
                }
            }
        }
        // The divider is declared last, so it draws over the bottom edge of the 62dp bar.
        Box(Modifier.fillMaxWidth().height(1.dp).background(BauleiterColors.borderSubtle).align(Alignment.BottomStart))
    }
}
