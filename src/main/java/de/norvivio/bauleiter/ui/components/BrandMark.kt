package de.norvivio.bauleiter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.ui.theme.BauleiterColors

/**
 * Placeholder logo: a [size] dp rounded square in [color] holding a window of four white panes,
 * each [iconSize] dp.
 */
@Composable
fun BrandMark(size: Int, iconSize: Int, color: Color) {
    Box(
        modifier = Modifier.size(size.dp).background(color, RoundedCornerShape((size * 0.28f).dp)),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            repeat(2) {
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    repeat(2) { Box(Modifier.size(iconSize.dp).background(Color.White, RoundedCornerShape(2.dp))) }
                }
            }
        }
    }
}

/** Teal circle showing the first letter of [text]; an empty [text] leaves the circle blank. */
@Composable
fun InitialAvatar(text: String, size: Int) {
    Box(
        modifier = Modifier.size(size.dp).background(BauleiterColors.teal, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text.trim().take(1).uppercase(),
            color = Color.White,
            fontSize = (size * 0.42f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
