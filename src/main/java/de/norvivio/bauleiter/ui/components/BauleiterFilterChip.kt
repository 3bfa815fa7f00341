package de.norvivio.bauleiter.ui.components

import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import de.norvivio.bauleiter.ui.theme.BauleiterColors
import de.norvivio.bauleiter.ui.theme.BauleiterShapes

/** Pill chip for one choice of a set: teal with white label when selected, outlined otherwise. */
@Composable
fun BauleiterFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        shape = BauleiterShapes.Pill,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = BauleiterColors.surface,
            labelColor = BauleiterColors.textSecondary,
            selectedContainerColor = BauleiterColors.teal,
            selectedLabelColor = Color.White,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = BauleiterColors.textSubtle,
            selectedBorderColor = BauleiterColors.teal,
        ),
    )
}
