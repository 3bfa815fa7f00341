/*
 * Supplies the pieces a password field needs to switch between masked and plain text: an icon
 * button, a visual transformation and a keyboard type. All three read the same visible flag, so a
 * caller keeps one Boolean and passes it to each; the button only reports clicks through onToggle
 * and never flips the flag itself.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import de.norvivio.bauleiter.i18n.tr

@Composable
fun PasswordVisibilityToggle(
    visible: Boolean,
    onToggle: () -> Unit,
    enabled: Boolean = true,
) {
    // The icon and its label name the action a click performs, so a visible password shows the
    // crossed-out eye and the hide label.
    val label = if (visible) tr("passwordHide") else tr("passwordShow")
    IconButton(onClick = onToggle, enabled = enabled) {
        Icon(
            imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = label,
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Shown text passes through unchanged; hidden text gets a new masking transformation on each call.
 */
fun passwordVisualTransformation(visible: Boolean): VisualTransformation =
    if (visible) VisualTransformation.None else PasswordVisualTransformation()

fun passwordKeyboardType(visible: Boolean): KeyboardType =
    if (visible) KeyboardType.Text else KeyboardType.Password
