package de.norvivio.bauleiter.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * BauleiterTheme maps Material medium to Card and large and extraLarge to cardLarge, so changes
 * here also reshape Material components.
 */
object BauleiterShapes {
    /** Regular surface card. */
    val Card: RoundedCornerShape = RoundedCornerShape(16.dp)

    /** Hero / sheet-style card. */
    val cardLarge: RoundedCornerShape = RoundedCornerShape(18.dp)

    /** Primary / secondary button. */
    val Button: RoundedCornerShape = RoundedCornerShape(11.dp)

    /** Text input. */
    val Input: RoundedCornerShape = RoundedCornerShape(10.dp)

    /** Pill / chip. */
    val Pill: RoundedCornerShape = RoundedCornerShape(99.dp)

    /** Small inset tile. */
    val Tile: RoundedCornerShape = RoundedCornerShape(12.dp)
}
