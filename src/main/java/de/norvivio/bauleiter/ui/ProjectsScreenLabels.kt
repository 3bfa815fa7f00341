/*
 * Top-level composable lambdas that draw translated labels for the project screen's actions. The
 * share, manage-shares and Excel labels share one style: teal, weight 600, 13sp. The archive title
 * and cancel labels have no style of their own. Each label looks up its text by key through tr
 * when the lambda runs, not when the value is created.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.theme.BauleiterColors

// Each lambda is a stable reference — never recreated between recompositions.
val shareLinkLambda: @Composable () -> Unit = {
    Text(tr("shareLink"), fontWeight = FontWeight.W600, fontSize = 13.sp, color = BauleiterColors.teal)
}
val manageSharesLambda: @Composable () -> Unit = {
    Text(tr("manageShares"), fontWeight = FontWeight.W600, fontSize = 13.sp, color = BauleiterColors.teal)
}
val exportExcelLambda: @Composable () -> Unit = {
    Text(tr("exportExcel"), fontWeight = FontWeight.W600, fontSize = 13.sp, color = BauleiterColors.teal)
}
val importExcelLambda: @Composable () -> Unit = {
    Text(tr("importExcel"), fontWeight = FontWeight.W600, fontSize = 13.sp, color = BauleiterColors.teal)
}
/**
 * With no explicit font or color, this text takes the style the enclosing component provides.
 */
val archiveProjectTitleLambda: @Composable () -> Unit = { Text(tr("archiveProjectTitle")) }
/**
 * The RowScope receiver gives this label the shape of a Material3 button content slot, unlike the
 * receiver-less lambdas above.
 */
val cancelLabelLambda: @Composable RowScope.() -> Unit = { Text(tr("common.cancel")) }
