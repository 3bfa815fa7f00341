/*
 * Adds the new team uploads to a lazy list as tappable rows, handing the tapped upload to the
 * caller's onOpenUpload.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.norvivio.bauleiter.notifications.NewTeamUpload
import de.norvivio.bauleiter.ui.theme.BauleiterColors

// One row per upload, each followed by a hairline divider.
internal fun LazyListScope.newUploadsItemContent(
    items: List<NewTeamUpload>,
    onOpenUpload: (NewTeamUpload) -> Unit,
) {
    // No key is passed, so Compose identifies rows by position, and an empty list adds nothing.
    items(items) { upload ->
        UploadRow(upload = upload, onClick = { onOpenUpload(upload) })
        // A divider follows every row, including the last one, with no special case at the end.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(BauleiterColors.borderHairline))
    }
}
