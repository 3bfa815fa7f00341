/*
 * Turns the BauleiterColors palette, a set of text styles and BauleiterShapes into one Material 3
 * theme. The private colour scheme, typography and shape values are built once as top-level vals
 * and handed to MaterialTheme inside BauleiterTheme, which also installs a teal ripple for
 * everything in its content. LocalBauleiterColors gives composables the palette through
 * composition, and bauleiterSidebarBrush builds a fresh teal gradient each time it is read,
 * because it is a getter and not a stored value. Only code composed inside BauleiterTheme sees
 * these Material values and the ripple.
 */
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
 * surfaceTintAlt, so container-based components draw on white. outline and outlineVariant take the
 * translucent border colours, so outlined fields and dividers draw at about 6% and 3% Teal.
 */
private val BauleiterColorScheme = lightColorScheme(
    primary = BauleiterColors.teal,
    onPrimary = Color.White,
    primaryContainer = BauleiterColors.surfaceTint,
    onPrimaryContainer = BauleiterColors.teal,
    secondary = BauleiterColors.orange,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE3D2),
    onSecondaryContainer = Color(0xFF6B2A06),
    tertiary = BauleiterColors.textSecondary,
    onTertiary = Color.White,
    background = BauleiterColors.background,
    onBackground = BauleiterColors.textPrimary,
    surface = BauleiterColors.surface,
    onSurface = BauleiterColors.textPrimary,
    surfaceVariant = BauleiterColors.surfaceTintAlt,
    onSurfaceVariant = BauleiterColors.textSecondary,
    surfaceTint = BauleiterColors.teal,
    error = BauleiterColors.error,
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = BauleiterColors.borderSubtle,
    outlineVariant = BauleiterColors.borderHairline,
    surfaceBright = BauleiterColors.surface,
    surfaceContainer = BauleiterColors.surface,
    surfaceContainerHigh = BauleiterColors.surface,
    surfaceContainerHighest = BauleiterColors.surfaceTintAlt,
    surfaceContainerLow = BauleiterColors.surface,
    surfaceContainerLowest = BauleiterColors.surface,
    surfaceDim = BauleiterColors.surfaceTintAlt,
)

/**
 * Every style uses FontFamily.Default, so text renders in the platform font. Sizes step down from
 * 32sp for displaySmall to 11sp for labels. Headings get negative letter spacing, between -0.5sp
 * and -0.2sp, which tightens them. Only the three body styles set lineHeight; for example,
 * bodyMedium is 13.5sp text on 20sp lines. Roles left out of the constructor, such as displayLarge
 * or headlineSmall, keep Material's defaults.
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
 * medium, large and extraLarge follow BauleiterShapes, so editing Card or cardLarge reshapes every
 * Material component that uses those slots. extraLarge equals large.
 */
private val BauleiterMaterialShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(9.dp),
    medium = BauleiterShapes.Card,
    large = BauleiterShapes.cardLarge,
    extraLarge = BauleiterShapes.cardLarge,
)

/**
 * The default value is the BauleiterColors object itself. A Kotlin object type has exactly one
 * instance, so current always returns this same palette whether or not a provider sits above the
 * caller.
 */
val LocalBauleiterColors: ProvidableCompositionLocal<BauleiterColors> = staticCompositionLocalOf { BauleiterColors }

/** Vertical gradient brush used for the sidebar background. */
val bauleiterSidebarBrush: Brush
    get() = Brush.verticalGradient(
        colors = listOf(BauleiterColors.tealMid, BauleiterColors.tealDeep),
    )

/**
 * Root wrapper for the UI. Composables placed outside it fall back to Material's stock colours,
 * shapes and type, and to the default ripple.
 */
@Composable
fun BauleiterTheme(
    content: @Composable () -> Unit,
) {
    // Feeds the three private values into MaterialTheme.colorScheme, shapes and typography. For
    // example, a Material Card takes medium, which resolves to BauleiterShapes.Card with 16dp
    // corners.
    MaterialTheme(
        colorScheme = BauleiterColorScheme,
        shapes = BauleiterMaterialShapes,
        typography = BauleiterTypography,
    ) {
        // The ripple colour is fixed to Teal rather than following each component's content
        // colour. Only the alpha changes with the interaction: pressed draws Teal at 0.12, focus
        // and drag at 0.08, and hover at 0.06. Because the provider sits inside MaterialTheme,
        // every content composable reads this configuration in place of the default one.
        CompositionLocalProvider(
            LocalRippleConfiguration provides RippleConfiguration(
                color = BauleiterColors.teal,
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
