package de.norvivio.bauleiter.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.ui.theme.BauleiterShapes

/**
 * Filled teal button for the main action. Content is white in both states; disabled turns the
 * fill grey so white labels and spinners set by callers stay readable.
 */
@Composable
fun PrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = BauleiterShapes.Button,
        colors = ButtonDefaults.buttonColors(
            containerColor = BauleiterColors.teal,
            contentColor = Color.White,
            disabledContainerColor = BauleiterColors.textMuted,
            disabledContentColor = Color.White,
        ),
        contentPadding = contentPadding,
        content = content,
    )
}

/** White button with a teal outline and label; disabled greys both. */
@Composable
fun SecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = BauleiterShapes.Button,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = BauleiterColors.surface,
            contentColor = BauleiterColors.teal,
            disabledContainerColor = BauleiterColors.surfaceTintAlt,
            disabledContentColor = BauleiterColors.textMuted,
        ),
        border = BorderStroke(1.dp, if (enabled) BauleiterColors.teal else BauleiterColors.textSubtle),
        contentPadding = contentPadding,
        content = content,
    )
}

/**
 * Borderless teal text button for side actions. Its children get a 6dp gap, since callers put an
 * icon and a label side by side without a spacer.
 */
@Composable
fun GhostButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = BauleiterShapes.Button,
        colors = ButtonDefaults.textButtonColors(
            contentColor = BauleiterColors.teal,
            disabledContentColor = BauleiterColors.textSubtle,
        ),
        contentPadding = contentPadding,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
