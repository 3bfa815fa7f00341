package de.norvivio.bauleiter.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.ui.theme.BauleiterShapes

/** White rounded card with a faint teal border; [content] sits inside [contentPadding]. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(20.dp),
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = BauleiterShapes.Card,
        color = BauleiterColors.surface,
        border = BorderStroke(1.dp, BauleiterColors.borderSubtle),
    ) {
        Box(Modifier.padding(contentPadding)) { content() }
    }
}
