/*
 * Composable labels for the teams schedule screen: a refresh label, a back control and an
 * open-project label. All three use 13sp text looked up by key through tr. Their colors and
 * weights differ so that each action looks distinct. The back control emits several children and
 * has no layout of its own, so the slot it is passed into arranges them.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.theme.BauleiterColors

/**
 * The secondary text color and weight 600 make refresh look quieter than the teal and white
 * actions.
 */
val refreshLabelLambda: @Composable () -> Unit = {
    Text(
        tr("common.refresh"),
        color = BauleiterColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.W600,
    )
}

/**
 * The icon has a null contentDescription, so accessibility services read only the following text.
 * In a row-based slot, the 6dp spacer separates the 18dp arrow from that text.
 */
val backButtonLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = BauleiterColors.teal,
    )
    Spacer(Modifier.width(6.dp))
    Text(
        tr("teams.back"),
        color = BauleiterColors.teal,
        fontSize = 13.sp,
        fontWeight = FontWeight.W600,
    )
}

/**
 * Weight 700 makes this the heaviest label in the file, and its white color is fixed rather than
 * taken from BauleiterColors.
 */
val openProjectLambda: @Composable () -> Unit = {
    Text(
        tr("teams.openProject"),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.W700,
    )
}
