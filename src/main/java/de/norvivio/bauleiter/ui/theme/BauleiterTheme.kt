package de.norvivio.bauleiter.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Brush

/**
 * Colour roles for Material 3 components. surfaceBright and every surface container role except
 * Highest are plain white Surface, while surfaceDim and surfaceContainerHighest share
 * SurfaceTintAlt, so container-based components draw on white. outline and outlineVariant take the
 * translucent border colours, so outlined fields and dividers draw at about 6% and 3% Teal.
 */
private val BauleiterColorScheme = lightColorScheme(
    primary = BauleiterColors.Teal,
    onPrimary = Color.White,
    primaryContainer = BauleiterColors.SurfaceTint,
    onPrimaryContainer = BauleiterColors.Teal,
    secondary = BauleiterColors.Orange,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE3D2),
    onSecondaryContainer = Color(0xFF6B2A06),
    tertiary = BauleiterColors.TextSecondary,
    onTertiary = Color.White,
    background = BauleiterColors.Background,
    onBackground = BauleiterColors.TextPrimary,
    surface = BauleiterColors.Surface,
    onSurface = BauleiterColors.TextPrimary,
    surfaceVariant = BauleiterColors.SurfaceTintAlt,
    onSurfaceVariant = BauleiterColors.TextSecondary,
    surfaceTint = BauleiterColors.Teal,
    error = BauleiterColors.Error,
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = BauleiterColors.BorderSubtle,
    outlineVariant = BauleiterColors.BorderHairline,
    surfaceBright = BauleiterColors.Surface,
    surfaceContainer = BauleiterColors.Surface,
    surfaceContainerHigh = BauleiterColors.Surface,
    surfaceContainerHighest = BauleiterColors.SurfaceTintAlt,
    surfaceContainerLow = BauleiterColors.Surface,
    surfaceContainerLowest = BauleiterColors.Surface,
    surfaceDim = BauleiterColors.SurfaceTintAlt,
)

/**
 * Each style here replaces the Material default as a whole, so only the body styles carry a line
 * height. Titles and labels fall back to the font's own line height. Negative letter spacing
 * tightens the large bold headings.
 */
private val BauleiterTypography = Typography(
    displaySmall = TextStyle(
        fontSize = 32.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = FontFamily.Default,
        letterSpacing = (-0.5).sp,
    ),
    headlineLarge = TextStyle(
        fontSize = 26.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = FontFamily.Default,
        letterSpacing = (-0.5).sp,
    ),
    headlineMedium = TextStyle(
        fontSize = 23.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = FontFamily.Default,
        letterSpacing = (-0.4).sp,
    ),
    titleLarge = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        letterSpacing = (-0.2).sp,
    ),
    titleMedium = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
    ),
    titleSmall = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
    ),
    bodyLarge = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 22.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 20.sp,
    ),
    bodySmall = TextStyle(
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 18.sp,
    ),
    labelLarge = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Default,
    ),
    labelMedium = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        letterSpacing = 0.7.sp,
    ),
    labelSmall = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Default,
    ),
)

/**
 * medium, large and extraLarge follow BauleiterShapes, so editing Card or CardLarge reshapes every
 * Material component that uses those slots. extraLarge equals large.
 */
private val BauleiterMaterialShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(9.dp),
    medium = BauleiterShapes.Card,
    large = BauleiterShapes.CardLarge,
    extraLarge = BauleiterShapes.CardLarge,
)

/**
 * Static local. Nothing in BauleiterTheme provides it, so `.current` always yields the
 * BauleiterColors object itself.
 */
val LocalBauleiterColors: ProvidableCompositionLocal<BauleiterColors> = staticCompositionLocalOf { BauleiterColors }

/** Vertical gradient brush used for the sidebar background. */
val BauleiterSidebarBrush: Brush
    get() = Brush.verticalGradient(
        colors = listOf(BauleiterColors.TealMid, BauleiterColors.TealDeep),
    )

@Composable
fun BauleiterTheme(
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = BauleiterColorScheme,
        shapes = BauleiterMaterialShapes,
        typography = BauleiterTypography,
    ) {
        // Ripples use Teal for every interaction. Pressed shows 12% of it, focus and drag 8%, and
        // hover 6%.
        CompositionLocalProvider(
            LocalRippleConfiguration provides RippleConfiguration(
                color = BauleiterColors.Teal,
                rippleAlpha = RippleAlpha(
                    pressedAlpha = 0.12f,
                    focusedAlpha = 0.08f,
                    draggedAlpha = 0.08f,
                    hoveredAlpha = 0.06f,
                ),
            ),
            content = content,
        )
    }
}
