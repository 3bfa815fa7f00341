package de.norvivio.bauleiter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.ui.theme.BauleiterShapes

/** 7dp rounded bar; [fraction] (clamped to 0..1) of it is filled teal. */
@Composable
fun BauleiterProgressBar(fraction: Float, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .height(7.dp)
            .clip(BauleiterShapes.Pill)
            .background(BauleiterColors.surfaceTint),
    ) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceIn(0f, 1f)).background(BauleiterColors.teal))
    }
}
