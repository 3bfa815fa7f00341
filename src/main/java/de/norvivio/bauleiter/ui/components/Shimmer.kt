/*
 * Draws animated skeleton placeholders. shimmerBrush drives an infinite transition that slides a
 * gradient band sideways, ShimmerBlock paints a rounded box with that brush, and ShimmerLine is a
 * full-width ShimmerBlock with smaller corners. Each shimmerBrush call creates its own transition,
 * so each block animates on its own.
 */
package de.norvivio.bauleiter.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.norvivio.bauleiter.ui.theme.BauleiterColors

/** Horizontally sweeping shimmer brush; one sweep takes 1.4 s. */
@Composable
fun shimmerBrush(widthPx: Float = 800f): Brush {
    // Remembered across recompositions, so the sweep keeps its progress rather than restarting.
    val transition = rememberInfiniteTransition(label = "shimmer")
    // x runs linearly from -widthPx to widthPx and then jumps back. With the default of 800, the
    // band spans -800 to 0 at the start and 800 to 1600 at the end.
    val x by transition.animateFloat(
        initialValue = -widthPx,
        targetValue = widthPx,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1400,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmer-x",
    )
    // Outside start to end the gradient clamps to its edge colour, the faded tint, so only the
    // brighter middle stop visibly moves.
    return Brush.linearGradient(
        colors = listOf(
            BauleiterColors.surfaceTint.copy(alpha = 0.55f),
            BauleiterColors.surfaceTintAlt,
            BauleiterColors.surfaceTint.copy(alpha = 0.55f),
        ),
        start = Offset(x, 0f),
        end = Offset(x + widthPx, 0f),
    )
}

/**
 * Shimmer placeholder block — use for skeleton screens.
 */
@Composable
fun ShimmerBlock(
    modifier: Modifier = Modifier,
    height: Dp = 14.dp,
    cornerRadius: Dp = 6.dp,
) {
    // Clipping before background keeps the shimmer inside the rounded corners.
    Box(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(cornerRadius))
            .background(brush = shimmerBrush()),
    )
}

/** Convenience: shimmer line of given width. */
@Composable
fun ShimmerLine(
    modifier: Modifier = Modifier.fillMaxWidth(),
    height: Dp = 12.dp,
) {
    ShimmerBlock(modifier = modifier, height = height, cornerRadius = 4.dp)
}
