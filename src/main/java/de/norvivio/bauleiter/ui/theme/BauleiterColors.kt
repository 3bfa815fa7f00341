package de.norvivio.bauleiter.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Bauleiter colour palette. Also provided through [LocalBauleiterColors]
 * so composables can read it via `LocalBauleiterColors.current`.
 */
object BauleiterColors {
    // Brand
    val Teal = Color(0xFF005962)
    /**
     * TealMid and TealDeep are the top and bottom stops of BauleiterSidebarBrush.
     */
    val TealDeep = Color(0xFF012E34)
    val TealMid = Color(0xFF015159)
    val Orange = Color(0xFFFF671D)

    // Surfaces
    val Background = Color(0xFFF6FAFB)
    val Surface = Color(0xFFFFFFFF)
    val SurfaceTint = Color(0xFFE8F4F5)
    val SurfaceTintAlt = Color(0xFFF1F7F8)

    // Text
    val TextPrimary = Color(0xFF181C1D)
    val TextSecondary = Color(0xFF3E494A)
    val TextMuted = Color(0xFF6B7A7C)
    val TextSubtle = Color(0xFF8A9A9C)

    // Borders
    val BorderSubtle = Color(0x0F005962)
    /**
     * Alpha bytes 0x0F and 0x08 give Teal at 15/255 ≈ 6% and 8/255 ≈ 3% opacity, so these borders
     * blend with whatever lies beneath.
     */
    val BorderHairline = Color(0x08005962)

    // Semantic
    val Success = Color(0xFF2E7D32)
    val SuccessSurface = Color(0xFFE8F5E9)
    val Error = Color(0xFFBA1A1A)

    // Window chrome
    val WindowChrome = Color(0xFFE9EAEE)
    val WindowChromeBg = Color(0xFFD7D8DE)
}
