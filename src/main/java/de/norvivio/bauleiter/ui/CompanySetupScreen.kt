/*
 * Lets a signed-in user with no company either create one by name or join one with a code. Both
 * inputs are kept as local remembered state, and the caller sees the text only when a button is
 * pressed. The caller's isLoading disables both fields and both buttons together. The local
 * joining flag, set just before each callback, decides which of the two buttons shows the spinner.
 * SectionLabel and ButtonLabel are small layout helpers used only by this screen.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.components.AuthScaffold
import de.norvivio.bauleiter.ui.components.BauleiterTextField
import de.norvivio.bauleiter.ui.components.PrimaryButton
import de.norvivio.bauleiter.ui.theme.BauleiterColors

/**
 * Shown after sign-in while the user belongs to no company: create one by name or join one with a
 * code. The caller owns [isLoading] and [errorMessage]; both actions pass trimmed, non-blank text.
 */
@Composable
fun CompanySetupScreen(
    onCreateCompany: (String) -> Unit,
    onJoinCompany: (String) -> Unit,
    onSignOut: () -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
) {
    // Both texts are held untrimmed. The buttons test isNotBlank on the raw text and trim it only
    // when they call back, so "  Acme " is sent as "Acme", while "   " keeps the create button
    // disabled.
    var companyName by remember { mutableStateOf("") }
    var companyCode by remember { mutableStateOf("") }
    // One isLoading covers both actions, so the screen remembers which button started it.
    var joining by remember { mutableStateOf(false) }

    // Everything inside the scaffold's content lambda is laid out in the order written: error,
    // create section, join section, sign-out link.
    AuthScaffold(
        title = tr("companySetupTitle"),
        subtitle = tr("companySetupSubtitle"),
    ) {
        // The screen never clears the message itself, so one error stays above both sections until
        // the caller passes null.
        if (errorMessage != null) {
            InlineNotice(errorMessage, InlineNoticeTone.Error)
            Spacer(Modifier.height(12.dp))
        }

        SectionLabel(tr("companyCreateNew"))
        // Typing is blocked while a request runs, so the text cannot change while the caller is
        // still working on it.
        BauleiterTextField(
            value = companyName,
            onValueChange = { companyName = it },
            label = tr("fieldCompanyName"),
            enabled = !isLoading,
        )
        Spacer(Modifier.height(12.dp))
        // joining is set before the callback so that, once the caller flips isLoading to true, the
        // next recomposition already knows which button to mark as busy.
        PrimaryButton(
            onClick = {
                joining = false
                onCreateCompany(companyName.trim())
            },
            enabled = !isLoading && companyName.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 13.dp),
        ) {
            // For example, after a press on create, joining is false; while isLoading is true this
            // label shows the busy text and the join label stays plain.
            ButtonLabel(busy = isLoading && !joining, text = tr("companyCreate"), busyText = tr("companyCreating"))
        }

        Spacer(Modifier.height(24.dp))

        SectionLabel(tr("companyJoinWithCode"))
        BauleiterTextField(
            value = companyCode,
            onValueChange = { companyCode = it },
            label = tr("fieldCompanyCode"),
            enabled = !isLoading,
        )
        Spacer(Modifier.height(12.dp))
        // The mirror of the create button: joining is set to true before onJoinCompany runs.
        PrimaryButton(
            onClick = {
                joining = true
                onJoinCompany(companyCode.trim())
            },
            enabled = !isLoading && companyCode.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 13.dp),
        ) {
            // Busy only when the running request came from this button, that is isLoading &&
            // joining.
            ButtonLabel(busy = isLoading && joining, text = tr("companyJoin"), busyText = tr("companyJoining"))
        }

        Spacer(Modifier.height(20.dp))
        // The sign-out link is a clickable Text with no enabled flag, so it stays active even
        // while isLoading is true.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            Text(
                text = tr("sidebarSignOut"),
                color = BauleiterColors.orange,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.W700,
                modifier = Modifier.clickable { onSignOut() },
            )
        }
    }
}

/**
 * Emits the label and an 8 dp spacer as two separate children of the calling layout, with no
 * wrapper around them.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(text, color = BauleiterColors.teal, fontSize = 14.sp, fontWeight = FontWeight.W700)
    Spacer(Modifier.height(8.dp))
}

/** The spinner and its gap appear only on the button whose action is running. */
@Composable
private fun ButtonLabel(busy: Boolean, text: String, busyText: String) {
    // The 18 dp white spinner and the 10 dp gap come before the text only when busy; otherwise
    // only the text is emitted.
    if (busy) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
        Spacer(Modifier.width(10.dp))
    }
    Text(if (busy) busyText else text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.W700)
}
