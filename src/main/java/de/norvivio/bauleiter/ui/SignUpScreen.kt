/*
 * Renders a sign-up form with email, password and confirmation fields, checks them locally, and
 * passes the trimmed email and the password to the caller through onSignUp. Field text and the two
 * visibility flags live in remembered Compose state. Loading and error state come in as
 * parameters, so the caller runs the request and reports its outcome. Every edit calls
 * onErrorDismiss, and the fields, toggles and submit button are disabled while isLoading is true.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.norvivio.bauleiter.i18n.tr
import de.norvivio.bauleiter.ui.components.AuthScaffold
import de.norvivio.bauleiter.ui.components.BauleiterTextField
import de.norvivio.bauleiter.ui.components.PrimaryButton
import de.norvivio.bauleiter.ui.theme.BauleiterColors

@Composable
fun SignUpScreen(
    onSignUpSuccess: () -> Unit = {},
    onNavigateToLogin: () -> Unit,
    onSignUp: (email: String, password: String) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    onErrorDismiss: () -> Unit,
) {
    // The values survive recomposition because of remember, but not a configuration change, since
    // rememberSaveable is not used.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var confirmPasswordVisible by remember { mutableStateOf(false) }

    // Two empty fields count as matching, so an empty form is held back by the length rule in
    // canSubmit rather than by this check.
    val passwordsMatch = password == confirmPassword
    // Gates the submit button. Email only has to be non-blank, so a value of only spaces fails,
    // while any other text passes without a format check. For example, "a@b", "abcdef" and
    // "abcdef" enable the button, but "abcde" in both password fields does not.
    val canSubmit = email.isNotBlank() && password.length >= 6 && passwordsMatch

    AuthScaffold(
        title = tr("signUpTitle"),
        subtitle = tr("signUpSubtitle"),
    ) {
        // The notice appears only while the caller supplies a non-null message. Any keystroke in a
        // field calls onErrorDismiss, which lets the caller clear it.
        if (errorMessage != null) {
            InlineNotice(errorMessage, InlineNoticeTone.Error)
            Spacer(Modifier.height(12.dp))
        }

        BauleiterTextField(
            value = email,
            onValueChange = {
                email = it
                onErrorDismiss()
            },
            label = tr("fieldEmail"),
            placeholder = tr("placeholderEmail"),
            enabled = !isLoading,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(13.dp))

        // An empty field is not flagged, so a fresh form shows no hint. "abc" is flagged, and
        // "abcdef" is not. The threshold of 6 matches the one in canSubmit.
        val passwordTooShort = password.isNotEmpty() && password.length < 6
        BauleiterTextField(
            value = password,
            onValueChange = {
                password = it
                onErrorDismiss()
            },
            label = tr("fieldPassword"),
            placeholder = tr("placeholderPasswordMin"),
            enabled = !isLoading,
            isError = passwordTooShort,
            errorMessage = if (passwordTooShort) tr("validationPasswordMinLength") else null,
            keyboardOptions = KeyboardOptions(keyboardType = passwordKeyboardType(passwordVisible)),
            visualTransformation = passwordVisualTransformation(passwordVisible),
            trailingIcon = {
                PasswordVisibilityToggle(
                    visible = passwordVisible,
                    onToggle = { passwordVisible = !passwordVisible },
                    enabled = !isLoading,
                )
            },
        )
        Spacer(Modifier.height(13.dp))

        // A mismatch is shown only once the confirmation has text. For example, "abc" against
        // "abd" shows the mismatch message.
        val passwordMismatch = confirmPassword.isNotEmpty() && !passwordsMatch
        BauleiterTextField(
            value = confirmPassword,
            onValueChange = {
                confirmPassword = it
                onErrorDismiss()
            },
            label = tr("fieldConfirmPassword"),
            placeholder = tr("placeholderConfirmPassword"),
            enabled = !isLoading,
            isError = passwordMismatch,
            errorMessage = if (passwordMismatch) tr("validationPasswordsMismatch") else null,
            keyboardOptions = KeyboardOptions(keyboardType = passwordKeyboardType(confirmPasswordVisible)),
            visualTransformation = passwordVisualTransformation(confirmPasswordVisible),
            trailingIcon = {
                PasswordVisibilityToggle(
                    visible = confirmPasswordVisible,
                    onToggle = { confirmPasswordVisible = !confirmPasswordVisible },
                    enabled = !isLoading,
                )
            },
        )
        Spacer(Modifier.height(20.dp))

        // Only the email is trimmed, so spaces in the password are sent as typed. Since the button
        // is disabled while isLoading is true, a second tap cannot fire onSignUp again until the
        // caller clears loading.
        PrimaryButton(
            onClick = { onSignUp(email.trim(), password) },
            enabled = !isLoading && canSubmit,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 13.dp),
            content = {
                if (isLoading) {
                    // The spinner and the spacer after it appear only during loading, in front of
                    // the label.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                }
                Text(
                    text = if (isLoading) tr("creatingAccount") else tr("createAccount"),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.W700,
                )
            },
        )

        Spacer(Modifier.height(20.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The trailing space separates the prompt from the link, because they are two separate
            // Text elements.
            Text(
                text = "${tr("hasAccountPrompt")} ",
                color = BauleiterColors.textSecondary,
                fontSize = 13.5.sp,
            )
            // Tapping this text calls onNavigateToLogin through clickable. Unlike the fields, it
            // does not depend on isLoading.
            Text(
                text = tr("signInLink"),
                color = BauleiterColors.orange,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.W700,
                modifier = Modifier.clickable { onNavigateToLogin() },
            )
        }
    }
}
