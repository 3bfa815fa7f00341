package de.norvivio.bauleiter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.ui.theme.BauleiterShapes

/** Selectable monospace text on a tinted tile, for links and codes. */
@Composable
fun MonoToken(text: String) {
    SelectionContainer {
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .background(BauleiterColors.surfaceTintAlt, BauleiterShapes.Tile)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            color = BauleiterColors.teal,
            fontFamily = FontFamily.Monospace,
            fontSize = 12.5.sp,
        )
    }
}
