package de.norvivio.bauleiter.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Bauleiter colour palette. Also provided through [LocalBauleiterColors]
 * so composables can read it via `LocalBauleiterColors.current`.
 */
object BauleiterColors {
    // Brand
    val teal = Color(0xFF005962)
    /**
     * tealMid and tealDeep are the top and bottom stops of bauleiterSidebarBrush.
     */
    val tealDeep = Color(0xFF012E34)
    val tealMid = Color(0xFF015159)
    val orange = Color(0xFFFF671D)

    // Surfaces
    val background = Color(0xFFF6FAFB)
    val surface = Color(0xFFFFFFFF)
    val surfaceTint = Color(0xFFE8F4F5)
    val surfaceTintAlt = Color(0xFFF1F7F8)

    // Text
    val textPrimary = Color(0xFF181C1D)
    val textSecondary = Color(0xFF3E494A)
    val textMuted = Color(0xFF6B7A7C)
    val textSubtle = Color(0xFF8A9A9C)

    // Borders
    val borderSubtle = Color(0x0F005962)
    /**
     * Alpha bytes 0x0F and 0x08 give Teal at 15/255 ≈ 6% and 8/255 ≈ 3% opacity, so these borders
     * blend with whatever lies beneath.
     */
    val borderHairline = Color(0x08005962)

    // Semantic
    val success = Color(0xFF2E7D32)
    val successSurface = Color(0xFFE8F5E9)
    val error = Color(0xFFBA1A1A)
    /** Warning text, the same brown-orange as the login screen's warning notice. */
    val amber = Color(0xFFA2520C)

    // Short names some screens use for the colours above
    val text = textPrimary
    val border = borderSubtle
    val bgCard = surface
    val red = error

    // Window chrome
    val windowChrome = Color(0xFFE9EAEE)
    val windowChromeBg = Color(0xFFD7D8DE)
}
