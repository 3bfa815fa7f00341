/*
 * Renders a sign-in form whose field values live in remembered local state, while the caller owns
 * the loading flag, the error text and the login itself. On first composition a one-shot effect
 * reads stored login preferences, fills remember-me, the recent-address list and a suggested
 * address, and only then unlocks the e-mail field. Editing either field clears the caller's error
 * through onErrorDismiss, and the button hands the trimmed address, the raw password and the
 * remember-me flag to onLogin. Toggling remember-me is written to LoginPreferences at once.
 * InlineNotice draws the warning and error banners, with colors picked by tone.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.auth.LoginPreferences
import de.norvivio.bauleiter.auth.suggestedEmail
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.components.AuthScaffold
import de.norvivio.bauleiter.ui.components.BauleiterTextField
import de.norvivio.bauleiter.ui.components.PrimaryButton
import de.norvivio.bauleiter.ui.theme.BauleiterColors

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit = {},
    onNavigateToSignUp: () -> Unit,
    onLogin: (String, String, Boolean) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    onErrorDismiss: () -> Unit,
    isFirebaseConfigured: Boolean = true
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }
    var recentEmails by remember { mutableStateOf<List<String>>(emptyList()) }
    // Stays false until the preferences effect finishes; the e-mail field is disabled until then,
    // so nothing the user types can be overwritten when the effect sets the suggested address.
    var prefsLoaded by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the screen enters composition and not on recompositions;
    // leaving and re-entering resets the remembered state and loads again.
    LaunchedEffect(Unit) {
        val prefs = LoginPreferences.load()
        rememberMe = prefs.rememberMe
        recentEmails = prefs.recentEmails
        email = prefs.suggestedEmail()
        prefsLoaded = true
    }

    // Recent e-mails other than the one currently typed in
    val emailSuggestions = remember(recentEmails, email) {
        recentEmails
            .filter { it.isNotBlank() && !it.equals(email.trim(), ignoreCase = true) }
    }

    AuthScaffold(
        title = tr("loginTitle"),
        subtitle = tr("loginSubtitle")
    ) {
        // The warning sits above any error banner, and both can show at once.
        if (!isFirebaseConfigured) {
            InlineNotice(
                text = tr("loginFirebaseNotConfigured"),
                tone = InlineNoticeTone.Warning
            )
            Spacer(modifier = Modifier.height(12.dp))
        }

        if (errorMessage != null) {
            InlineNotice(text = errorMessage, tone = InlineNoticeTone.Error)
            Spacer(modifier = Modifier.height(12.dp))
        }

        // Every keystroke also calls onErrorDismiss, so an error banner disappears as soon as the
        // user edits the address.
        BauleiterTextField(
            value = email,
            onValueChange = {
                email = it
                onErrorDismiss()
            },
            label = tr("fieldEmail"),
            enabled = !isLoading && prefsLoaded,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )

        // recentEmails starts empty and is set only by the effect, so chips appear only after
        // preferences have loaded; picking one sets the address, which then filters that chip out
        // of the list.
        if (emailSuggestions.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = tr("recentEmails"),
                color = BauleiterColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.W700,
                letterSpacing = 0.6.sp
            )
            Spacer(modifier = Modifier.height(6.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                emailSuggestions.forEach { suggestion ->
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = BauleiterColors.surfaceTint,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isLoading) { email = suggestion }
                    ) {
                        Text(
                            text = suggestion,
                            color = BauleiterColors.teal,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.W500,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Not gated on prefsLoaded, since the effect never writes the password; one visibility
        // flag drives both the visual transformation and the keyboard type so they switch
        // together.
        BauleiterTextField(
            value = password,
            onValueChange = {
                password = it
                onErrorDismiss()
            },
            label = tr("fieldPassword"),
            enabled = !isLoading,
            visualTransformation = passwordVisualTransformation(passwordVisible),
            keyboardOptions = KeyboardOptions(
                keyboardType = passwordKeyboardType(passwordVisible)
            ),
            trailingIcon = {
                PasswordVisibilityToggle(
                    visible = passwordVisible,
                    onToggle = { passwordVisible = !passwordVisible },
                    enabled = !isLoading
                )
            }
        )

        Spacer(modifier = Modifier.height(14.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The whole row is clickable, so tapping the label toggles the box too.
            Row(
                modifier = Modifier
                    .clickable(enabled = !isLoading) {
                        // The flag is flipped before saving so the save gets the new value; it is
                        // stored with whatever address is in the field at that moment, which may
                        // be blank.
                        rememberMe = !rememberMe
                        LoginPreferences.saveRememberMe(rememberMe, email)
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Uses the value handed in by the checkbox rather than flipping, but persists it
                // the same way as the row click.
                Checkbox(
                    checked = rememberMe,
                    onCheckedChange = {
                        rememberMe = it
                        LoginPreferences.saveRememberMe(it, email)
                    },
                    enabled = !isLoading,
                    colors = CheckboxDefaults.colors(
                        checkedColor = BauleiterColors.teal,
                        uncheckedColor = BauleiterColors.borderSubtle,
                        checkmarkColor = Color.White
                    )
                )
                Text(
                    text = tr("rememberMe"),
                    color = BauleiterColors.textSecondary,
                    fontSize = 13.5.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Only the address is trimmed; the password goes through unchanged. The button stays
        // disabled while either field is blank, so an address of only spaces never reaches
        // onLogin.
        PrimaryButton(
            onClick = { onLogin(email.trim(), password, rememberMe) },
            enabled = !isLoading && email.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 13.dp)
        ) {
            // While loading, the button is disabled and shows a spinner next to the changed label.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = Color.White
                )
                Spacer(modifier = Modifier.width(10.dp))
            }
            Text(
                text = if (isLoading) tr("signingIn") else tr("signIn"),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.W700
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = tr("noAccountPrompt") + " ",
                color = BauleiterColors.textSecondary,
                fontSize = 13.5.sp
            )
            // Not gated on isLoading, so navigation to sign-up is still possible during a login
            // attempt.
            Text(
                text = tr("signUpLink"),
                color = BauleiterColors.orange,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.W700,
                modifier = Modifier.clickable { onNavigateToSignUp() }
            )
        }
    }
}

@Composable
fun InlineNotice(text: String, tone: InlineNoticeTone) {
    // Each tone maps to a background and text color pair; Warning and Error use fixed ARGB
    // literals as backgrounds with theme colors for the text.
    val (background, foreground) = when (tone) {
        InlineNoticeTone.Info -> BauleiterColors.surfaceTint to BauleiterColors.teal
        InlineNoticeTone.Warning -> Color(0xFFFFF1E0) to BauleiterColors.amber
        InlineNoticeTone.Error -> Color(0xFFFFDAD6) to BauleiterColors.error
    }
    // Clipping before background makes the fill follow the rounded corners, and padding after
    // background keeps the 12dp inset inside the colored area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(background)
            .padding(12.dp)
    ) {
        Text(text = text, color = foreground, fontSize = 13.sp)
    }
}
