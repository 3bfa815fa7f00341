package de.norvivio.bauleiter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.ui.theme.BauleiterShapes

/** Small rounded status label; each [tone] has its own light fill and dark text. */
@Composable
fun StatusPill(text: String, tone: StatusPillTone) {
    val (background, foreground) = when (tone) {
        StatusPillTone.Success -> BauleiterColors.successSurface to BauleiterColors.success
        StatusPillTone.Warning -> Color(0xFFFFF1E0) to BauleiterColors.amber
        StatusPillTone.Info -> BauleiterColors.surfaceTint to BauleiterColors.teal
        StatusPillTone.Neutral -> BauleiterColors.surfaceTintAlt to BauleiterColors.textSecondary
    }
    Text(
        text = text,
        modifier = Modifier
            .background(background, BauleiterShapes.Pill)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = foreground,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
