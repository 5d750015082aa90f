/*
 * Renders the single-line outlined field for the new password, showing and editing the
 * TextFieldValue held in caller-owned MutableState. Edits go to a ChangePasswordNewPasswordChange
 * built over that same state. The trailing icon is a ChangePasswordVisibilityButton built over the
 * loading, locked and visibility states. The visibility state picks plain or masked display. The
 * field accepts input only while neither loading nor the reenrollment lock is true.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection

internal class NewPasswordFieldContent(
    private val newPassword: MutableState<TextFieldValue>,
    private val newPasswordVisible: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val reenrollmentLocked: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val value = readNewPassword(newPassword)
        val visual = readNewPasswordVisible(newPasswordVisible)
        // Masking affects display only; the stored value keeps the typed characters.
        val visual2: VisualTransformation =
            if (visual) VisualTransformation.None else PasswordVisualTransformation()
        // For example, loading true and locked false still disables the field.
        val enabled = !readIsLoading(isLoading) && !readReenrollmentLocked(reenrollmentLocked)
        val textStyle = TextStyle(textAlign = TextAlign.Left, textDirection = TextDirection.Ltr)
        val modifier = Modifier.fillMaxWidth()
        OutlinedTextField(
            value = value,
            onValueChange = ChangePasswordNewPasswordChange(newPassword),
            modifier = modifier,
            enabled = enabled,
            readOnly = false,
            textStyle = textStyle,
            label = NewPasswordFieldLabel as @Composable () -> Unit,
            trailingIcon = { ChangePasswordVisibilityButton(isLoading, reenrollmentLocked, newPasswordVisible)() },
            visualTransformation = visual2,
            singleLine = true,
        )
    }
}
