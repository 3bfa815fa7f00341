/*
 * Two composable label bodies for a project card, each showing translated text at 13 sp: a bold
 * white open label and an error-coloured, semibold remove label.
 */
package de.norvivio.bauleiter.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.theme.BauleiterColors

internal val openLabelLambda: @Composable () -> Unit = {
    Text(
        text = tr("projectCard.open"),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.W700,
    )
}
/**
 * Typed as a RowScope extension, unlike the plain lambda above, so it can fill a slot that expects
 * row content.
 */
internal val removeLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("projectCard.remove"),
        color = BauleiterColors.error,
        fontSize = 13.sp,
        fontWeight = FontWeight.W600,
    )
}
