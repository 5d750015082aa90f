/*
 * Renders a single-line outlined text field for the confirmation password, bound to MutableState
 * holders owned by the caller. It reads them through helper functions and writes each edit back.
 * The field and its trailing toggle button are both disabled when the loading state or the
 * reenrollment-locked state is true. The toggle flips the shared visibility state, which switches
 * the field between masked and plain display and swaps the button's emoji. Because the class
 * implements a composable function type, an instance can be passed wherever composable content is
 * expected.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ConfirmPasswordFieldContent(
    private val confirmPassword: MutableState<TextFieldValue>,
    private val confirmPasswordVisible: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val reenrollmentLocked: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val value = readConfirmPassword(confirmPassword)
        val isVisible = readConfirmPasswordVisible(confirmPasswordVisible)
        // Masking only changes how the text is drawn; the TextFieldValue held in state keeps the
        // real characters either way.
        val transform: VisualTransformation = if (isVisible) VisualTransformation.None else PasswordVisualTransformation()
        // Enabled only when both flags are false, e.g. loading false and locked true gives false.
        val enabled = !readIsLoading(isLoading) && !readReenrollmentLocked(reenrollmentLocked)
        val textStyle = TextStyle(
            textAlign = TextAlign.Left,
            textDirection = TextDirection.Ltr,
        )
        val modifier = Modifier.fillMaxWidth()
        OutlinedTextField(
            value = value,
            modifier = modifier,
            enabled = enabled,
            readOnly = false,
            textStyle = textStyle,
            onValueChange = { writeConfirmPassword(confirmPassword, keepCursorAtEnd(it)) },
            label = ConfirmNewPasswordFieldLabel as @Composable () -> Unit,
            trailingIcon = {
                val padding = PaddingValues(0.dp)
                val isEnabled = !readIsLoading(isLoading) && !readReenrollmentLocked(reenrollmentLocked)
                val onToggle = { toggleConfirmPasswordVisibility(confirmPasswordVisible) }
                TextButton(
                    onClick = { onToggle() },
                    enabled = isEnabled,
                    contentPadding = padding,
                    content = {
                        Text(
                            text = if (readConfirmPasswordVisible(confirmPasswordVisible)) "🙈" else "👁",
                            fontSize = 20.sp
                        )
                    }
                )
            },
            visualTransformation = transform,
            singleLine = true,
        )
    }
}
